package com.zalsalin.optiview.ads.core
