/*
 * Holds fundraising totals and turns total_raised into four whole-number metric strings, each a
 * fixed share divided by a fixed rate.
 */
package com.obbevel.walkthewall.network

data class Stats(
    val currency: String,
    val total_raised: Double,
    val contribution_count: Int,
    val fundraiser_count: Int,
    val id: String,
    val fundraisers: Array<Fundraiser>
) {

    /**
     * With total_raised 1000: 1000 × 0.10 = 100, and 100 / 1.79 = 55.87, which toInt truncates to
     * 55; "%,d" adds default-locale grouping separators.
     */
    fun educationMetric(): String = "%,d".format(((total_raised * 0.10) /1.79).toInt())

    fun outreachMetric(): String = "%,d".format(((total_raised * 0.45) /63).toInt())

    fun trainingMetric(): String = "%,d".format(((total_raised * 0.10) /7.40).toInt())

    fun therapyMetric(): String = "%,d".format(((total_raised * 0.35) /6.17).toInt())
}
