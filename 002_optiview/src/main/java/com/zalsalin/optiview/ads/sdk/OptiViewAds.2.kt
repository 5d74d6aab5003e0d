package com.zalsalin.optiview.ads.sdk
