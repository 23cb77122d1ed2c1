/*
 * An empty open type for bidding units, which other code can subclass.
 */
package com.velvovik.mediation.bidding

open class BiddingUnit
