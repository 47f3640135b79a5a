package com.evlarix.android

import com.evlarix.android.blurt.GroupDescriptor
import com.evlarix.android.blurt.GroupDescriptorMember

/** A pending group request together with the members it is missing. */
data class PendingGroupRequest(
    val groupId: String,
    val groupName: String,
    val descriptor: GroupDescriptor,
    val missing: List<GroupDescriptorMember>,
    val fromUserid: String,
    val fromHandle: String,
)
