/*
 * Lists the states that DiscountCodeView switches on to choose its middle section.
 */
package edu.duke.alumni.dukealumni.discount

enum class DiscountCodeStatus {
    NOT_INIT,
    LOADING,
    VALID,
    INVALID,
    NETWORK_ERROR
}
