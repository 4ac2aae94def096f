/*
 * Empty JCommonService subclass; it declares no members of its own.
 */
package com.brivovex.classcalendar.push

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
