/*
 * Holds the shared stamp counter that ZKUF200 sends to devices and increments.
 */
@file:JvmName("ZKUF200Kt")

package com.pritadex.ifponto

var seq = 83518765
