/*
 * Identifies a chat participant to ChatKit by its id alone.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat

import com.stfalcon.chatkit.commons.models.IUser

internal data class Sender(val senderId: String) : IUser {

    override fun getId(): String = senderId

    /**
     * No display name or avatar is provided.
     */
    override fun getName(): String? = null

    override fun getAvatar(): String? = null

}
