package com.rennerel.zbevpn.ui
