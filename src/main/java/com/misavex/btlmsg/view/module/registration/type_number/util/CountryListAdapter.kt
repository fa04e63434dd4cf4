/*
 * Keeps one name-sorted country list that both rows and sticky headers read by position. A row
 * shows the country's name and phone code. A header id is the character code of the name's
 * uppercased first letter, so neighbouring rows with the same letter share one header. addCountry
 * replaces the list and redraws everything, and a tap on a row sends its country to the
 * presenter's setCountry.
 */
package com.misavex.btlmsg.view.module.registration.type_number.util

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.Country
import com.misavex.btlmsg.presenter.registration.type_number.CountryCodePresenter
import com.misavex.btlmsg.view.module.registration.type_number.CountryCodeActivity
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

/**
 * Country rows (name and phone code) under sticky headers by the name's first letter. A tap on a
 * row hands the country to the presenter.
 */
class CountryListAdapter(private val activity: CountryCodeActivity?, private val presenter: CountryCodePresenter) :
        RecyclerView.Adapter<CountryListAdapter.CountryViewHolder>(),
        StickyRecyclerHeadersAdapter<CountryListAdapter.HeaderViewHolder> {

    private val countryList = ArrayList<Country>()

    /**
     * Replaces the rows, sorted by name so each letter's header stays in one block.
     */
    fun addCountry(list: ArrayList<Country>) {
        countryList.clear()
        // Sorting on the uppercased name keeps letter case out of the order, so "albania" and
        // "Algeria" fall under the same A header.
        countryList.addAll(list.sortedBy { it.name.uppercase() })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        // Falls back to the parent's context when no activity was given.
        val view = LayoutInflater.from(activity ?: parent.context)
                .inflate(R.layout.item_country_code, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val country = countryList[position]
        holder.name.text = country.name
        holder.code.text = country.phone_code
        // Set on every bind so that a recycled row reports the country it now shows.
        holder.itemView.setOnClickListener { presenter.setCountry(country) }
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    override fun getHeaderId(position: Int): Long {
        // 'A' gives 65, so every row whose name starts with a or A gets the same id.
        return headerLetter(position).toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): HeaderViewHolder {
        val view = LayoutInflater.from(activity ?: parent.context)
                .inflate(R.layout.item_country_code_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
        holder.letter.text = headerLetter(position).toString()
    }

    private fun headerLetter(position: Int): Char {
        // An empty name gives a space, so all such rows share a blank header.
        return countryList[position].name.firstOrNull()?.uppercaseChar() ?: ' '
    }

    class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextTypeface = view.findViewById(R.id.item_country_code_name)
        val code: TextTypeface = view.findViewById(R.id.item_country_code_code)
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val letter: TextTypeface = view.findViewById(R.id.item_country_code_header_letter)
    }
}
