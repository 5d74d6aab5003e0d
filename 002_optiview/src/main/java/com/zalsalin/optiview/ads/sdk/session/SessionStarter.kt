package com.zalsalin.optiview.ads.sdk.session
