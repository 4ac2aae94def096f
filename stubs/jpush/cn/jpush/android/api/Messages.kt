// Stand-in for the push SDK's message types (the SDK is not served by Maven Central).
package cn.jpush.android.api

/** A custom (silent) message. */
class CustomMessage

/** A notification that arrived. */
class NotificationMessage

/** The result of an alias operation. */
class JPushMessage(val errorCode: Int, val sequence: Int, val alias: String?)
