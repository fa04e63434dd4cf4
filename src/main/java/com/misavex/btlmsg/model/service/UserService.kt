/*
 * Wraps each user-account endpoint of ServerApi in an RxJava call whose request runs on the io
 * scheduler and whose result is handed to a caller-supplied callback on the Android main thread.
 * In every method, a stream that completes with a response passes the Retrofit Response to the
 * callback whatever its HTTP status; updateLocation and updateLocationInBackground pass it only
 * when the status is 2xx. A stream error becomes callback(null). Callers therefore treat null as
 * "no usable response" and still check the code of a non-null one. Token state flows through
 * TokenDataBase: login or signIn stores a temporary token on a 200 reply, and setToken later
 * copies that token into the constant slot and removes the temporary one, so setToken has to come
 * after a successful login or signIn for anything to be promoted.
 */
package com.misavex.btlmsg.model.service

import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.entity.Balance
import com.misavex.btlmsg.model.entity.BottleLocation
import com.misavex.btlmsg.model.entity.ChangeLanguageObj
import com.misavex.btlmsg.model.entity.ResendNameBody
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.entity.TempUserToken
import com.misavex.btlmsg.model.entity.TokenBody
import com.misavex.btlmsg.model.entity.UpdateUserLocationBody
import com.misavex.btlmsg.model.entity.UserLocationsBody
import com.misavex.btlmsg.model.entity.UserLoginBody
import com.misavex.btlmsg.model.entity.UserSettings
import com.misavex.btlmsg.model.entity.UserToken
import com.misavex.btlmsg.model.entity.UserVerifyBody
import com.misavex.btlmsg.model.entity.UserVerifyStatus
import com.misavex.btlmsg.model.server.ServerApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.LinkedList

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response

import timber.log.Timber

/**
 * Holds no fields, so every method call starts an independent request. The Disposable returned by
 * each subscribe is not kept, so no request started here can be cancelled through this class.
 */
class UserService {

    /**
     * Sends the login credentials and, only on an exact 200 reply, saves the returned
     * TempUserToken as the temporary token before the callback runs.
     */
    fun login(userLoginBody: UserLoginBody, callback: (Response<TempUserToken>?) -> Unit){
        Timber.d("Login start")
        // subscribeOn puts the upstream request on the io scheduler no matter where it appears in
        // the chain. The observeOn placed before it still moves both subscribe lambdas to the main
        // thread, so callbacks can touch UI directly.
        ServerApi.userLogin.login(userLoginBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<TempUserToken> ->
                            if (response.code() == 200) {
                                // A 200 reply with an empty or unparsable body yields null here,
                                // so nothing is stored, yet the callback below still receives the
                                // response.
                                response.body()?.let {
                                    TokenDataBase.setTempUserToken(it)
                                    Timber.i("Login success")
                                }
                            }
                            // Runs for every status code. A 401, for example, reaches the caller
                            // unchanged with no token stored, so the caller decides what a non-200
                            // means.
                            callback(response)
                        },
                        { throwable ->
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Same flow as login but against the signIn endpoint. Both write to the same temporary-token
     * slot, so setToken promotes whichever of the two last stored a token.
     */
    fun signIn(userLoginBody: UserLoginBody, callback: (Response<TempUserToken>?) -> Unit){
        Timber.d("Login start")
        ServerApi.userLogin.signIn(userLoginBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<TempUserToken> ->
                            if (response.code() == 200) {
                                response.body()?.let {
                                    TokenDataBase.setTempUserToken(it)
                                    Timber.i("Login success")
                                }
                            }
                            callback(response)
                        },
                        { throwable ->
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Wraps the code in a fresh UserVerifyBody with only its code field set. The UserVerifyStatus
     * response is passed through untouched, and no token is saved here.
     */
    fun verify(code: String, callback: (Response<UserVerifyStatus>?) -> Unit){
        Timber.i("Server verify START!")
        val body = UserVerifyBody()
            body.code = code
        ServerApi.user.verify(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<UserVerifyStatus> ->
                            callback(response)
                        },
                        { throwable ->
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Sends the name body to the add-or-change endpoint and forwards the raw ResponseBody
     * response. Status codes are only logged, not interpreted.
     */
    fun resendName(body: ResendNameBody, callback: (Response<ResponseBody>?) -> Unit){
        Timber.i("Resend or Change Name start")
        ServerApi.user.addOrChangeName(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            Timber.i("Server resend name finish, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("Server resend name error! errorBody")
                            // On a stream error the callback receives null before the stack trace
                            // is printed. This is the same order used by most methods below.
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Forwards the phone-change reply without inspecting it. The same ResendPhoneBody type is also
     * the payload of resendCode, so one body shape serves both endpoints.
     */
    fun changePhone(body: ResendPhoneBody, callback: (Response<ResponseBody>?) -> Unit){
        Timber.i("Resend or Change phone start")
        ServerApi.user.changePhone(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            Timber.i("Resend or Change phone finish! code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("Resend or Change phone finish ERROR ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Asks the server to send the verification code again. Any status, including errors such as
     * rate limits, is passed to the callback for the caller to handle.
     */
    fun resendCode(body: ResendPhoneBody, callback: (Response<ResponseBody>?) -> Unit){
        Timber.i("Resend code start")
        ServerApi.user.resendCode(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            Timber.i("Resend code finish!, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("Resend code finish ERROR ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Fetches the UserSettings object and forwards the response as is. Parsing failures surface
     * through the error branch as null.
     */
    fun userSettings(callback: (Response<UserSettings>?) -> Unit){
        ServerApi.user.userSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<UserSettings> ->
                            Timber.i("Get User Settings finish, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("Get User Settings finish ERROR ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * The profile arrives as a ResendNameBody, the same type resendName uploads. A profile read
     * here can therefore be edited and sent back through resendName without conversion.
     */
    fun getUserProfile(callback: (Response<ResendNameBody>?) -> Unit){
        ServerApi.user.getUserProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<ResendNameBody> ->
                            Timber.i("Get User Settings finish, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("Get User Settings finish ERROR ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Reads the Balance for the current user. No caching is done, so each call makes a network
     * round trip.
     */
    fun getUserBalance(callback: (Response<Balance>?) -> Unit){
        Timber.i("Get user balance start")
        ServerApi.user.getUserBalance()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            Timber.i("Get user balance finish, code =${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("Get user Profile balance ERROR ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Sends the current location and receives a list of BottleLocation entries.
     */
    fun updateLocation(
            updateUserLocationBody: UpdateUserLocationBody
            , callback: (Response<ArrayList<BottleLocation>>?) -> Unit){
        Timber.i("Update Location start")
        ServerApi.user.updateUserLocation(updateUserLocationBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<ArrayList<BottleLocation>>? ->
                            if (response!!.isSuccessful){
                                // Only reached for 2xx codes. Any other status leaves the callback
                                // uncalled, so a caller waiting for this callback gets neither a
                                // response nor null in that case.
                                callback(response)
                            }
                        },
                        { throwable ->
                            Timber.i("Update Location finish ERROR , code = ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Sends a batch of queued UserLocationsBody entries in one request. The callback again fires
     * only on 2xx replies or as null on a stream error.
     */
    fun updateLocationInBackground(
            updateUserLocationBody: LinkedList<UserLocationsBody>
            , callback: (Response<Void>?) -> Unit){
        Timber.i("Update Location start")
        ServerApi.user.updateUserLocationInBackground(updateUserLocationBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<Void>? ->
                            if (response!!.isSuccessful){
                                callback(response)
                            }
                        },
                        { throwable ->
                            Timber.log(1, "error%" +
                                    " Update Location finish ---background mode--- ${throwable.message}")
                            // This error branch logs through Timber.log with an explicit priority
                            // and prints no stack trace, then still reports null to the caller.
                            callback(null)
                        }
                )
    }

    /**
     * Only calls the logout endpoint. Neither the temporary nor the constant token in
     * TokenDataBase is touched here, so clearing stored tokens is left to the caller.
     */
    fun logOut(callback: (Response<ResponseBody>?) -> Unit){
        Timber.i("User Log Out start")
        ServerApi.user.userLogOut()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<ResponseBody> ->
                            Timber.i("User Log Out finish!, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("User Log Out finish ERROR , code = ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Freezes the account with a bodiless request and a Void response, so only the status code
     * carries information to the caller.
     */
    fun freezeAccount(callback: (Response<Void>?) -> Unit){
        Timber.i("User Log Out start")
        ServerApi.user.freezeAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<Void> ->
                            Timber.i("User freeze finish!, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("User freeze finish ERROR , code = ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Starts account deletion without a body. The overload below sends a UserVerifyBody, the type
     * verify fills with a code, to the deletion endpoint.
     */
    fun deleteAccount(callback: (Response<Void>?) -> Unit){
        Timber.i("User Log Out start")
        ServerApi.user.deleteAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<Void> ->
                            Timber.i("User delete finish!, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("User delete finish ERROR , code = ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Overload of deleteAccount that passes the given UserVerifyBody to ServerApi's deleteAccount
     * and reports the Void response or null.
     */
    fun deleteAccount(body: UserVerifyBody, callback: (Response<Void>?) -> Unit){
        Timber.i("User Log Out start")
        ServerApi.user.deleteAccount(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<Void> ->
                            Timber.i("User delete  confirm finish!, code = ${response.code()}")
                            callback(response)
                        },
                        { throwable ->
                            Timber.i("User delete confirm finish  ERROR , code = ${throwable.message}")
                            callback(null)
                            throwable.printStackTrace()
                        }
                )
    }

    /**
     * Sends the chosen language and reports only the status. Errors are printed but not logged
     * through Timber.
     */
    fun changeLanguage(body: ChangeLanguageObj, callback: (Response<Void>?) -> Unit){
        Timber.i("changeLanguage start!")
        ServerApi.user.sentChangeLanguage(body).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            Timber.i("changeLanguage, code = ${response.code()}!")
                            callback(response)
                        }, { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
                )
    }

    /**
     * Uploads one multipart part, built by the caller, to the log-file endpoint. This method
     * neither logs start nor finish, and the reply is forwarded unchanged.
     */
    fun sentLogsFile(file: MultipartBody.Part, callback: (Response<Void>?) -> Unit){
        ServerApi.user.sentLogFile(file).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            callback(response)
                        }, { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
                )
    }

    /**
     * Registers the given TokenBody with the server. On any 2xx reply it promotes the stored
     * temporary token to the constant one.
     */
    fun setToken(body: TokenBody, callback: (Response<Void>?) -> Unit){
        Timber.i("Get user balance start")
        ServerApi.user.setToken(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response: Response<Void> ->
                            // Promote the temporary token to the permanent one once the server accepts it
                            if (response.isSuccessful) {
                                // Has an effect only if login or signIn stored a temporary token
                                // earlier. Without one, nothing is promoted, but the callback
                                // still receives the successful response.
                                TokenDataBase.getTempUserToken()?.let {
                                    // Copies the temporary access and refresh values field by
                                    // field into a new UserToken rather than reusing the
                                    // TempUserToken object, because the two types name their
                                    // fields differently.
                                    val userToken = UserToken()
                                    userToken.access_token = it.temp_access_token
                                    userToken.refresh_token = it.temp_refresh_token
                                    // The constant token is saved before the temporary one is
                                    // removed, so the removal happens only after the copy has been
                                    // written.
                                    TokenDataBase.setConstantUserToken(userToken)
                                    TokenDataBase.removeTempUserToken()
                                }
                            }
                            // Called after the token swap, so a callback reading TokenDataBase on
                            // success already sees the constant token.
                            callback(response)
                            Timber.i("Token sent to server, code =${response.code()}")
                        },
                        { throwable ->
                            Timber.i("Token sent to server ERROR ${throwable.message}")
                            throwable.printStackTrace()
                            // Here the stack trace is printed before the callback gets null, the
                            // reverse of the other error branches. The caller still receives
                            // exactly one null.
                            callback(null)
                        }
                )
    }

}
