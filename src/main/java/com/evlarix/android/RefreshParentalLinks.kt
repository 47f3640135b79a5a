/*
 * Gathers a user's parental links in both directions plus parent approval requests using three
 * sequential client calls; the "parents" and "children" strings choose which side is listed.
 */
package com.evlarix.android

import com.evlarix.android.net.ConnectionRequest
import com.evlarix.android.net.ParentalLinkEntry
import com.evlarix.android.net.RegisteredUser

internal suspend fun refreshParentalLinks(
    model: EvlarixViewModel,
    identity: RegisteredUser
): Triple<List<ParentalLinkEntry>, List<ParentalLinkEntry>, List<ConnectionRequest>> {
    val parents = model.client.listParentalLinks(identity.userid, "parents")
    val children = model.client.listParentalLinks(identity.userid, "children")
    val approvals = model.client.listParentApprovalRequests(identity.userid)
    return Triple(parents, children, approvals)
}
