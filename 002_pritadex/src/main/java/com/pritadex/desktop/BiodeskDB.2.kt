package com.pritadex.desktop

var args =arrayOf("")
