package com.brivovex.classcalendar.ui
