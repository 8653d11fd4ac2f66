/*
 * start runs a SIINOnlineServer on a thread named server and returns it at once; main passes no
 * context.
 */
@file:JvmName("SIINOnlineServerKt")

package com.pritadex.ifponto

val models = arrayOf("IDAccess", "IDFace")


fun start(ctx: LongArray?, args: Array<out String>):Any {
    val srv = SIINOnlineServer(ctx, args)

    val th = Thread(srv, "server")
    th.start()

    return srv
}

fun main(args: Array<out String>) {
    start(null, args)
}
