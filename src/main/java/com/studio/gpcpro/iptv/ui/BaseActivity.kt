package com.studio.gpcpro.iptv.ui

import androidx.appcompat.app.AppCompatActivity

/** Base comum das telas do app. */
open class BaseActivity : AppCompatActivity()
