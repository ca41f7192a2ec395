/*
 * Mutable holder of nullable event text fields, all unset by default, plus an isHeader flag that
 * defaults to false.
 */
package edu.duke.alumni.dukealumni.utilities

class Event {
    var eventsCategoryDate: String? = null
    var eventGroup: String? = null
    var eventTitle: String? = null
    var eventAddress: String? = null
    var eventTime: String? = null
    var isHeader: Boolean = false
    var eventUrl: String? = null

}
