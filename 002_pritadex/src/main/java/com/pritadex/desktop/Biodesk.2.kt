package com.pritadex.desktop

import kotlin.system.exitProcess

fun start(ctx: LongArray?, args: Array<String>): Any {
    if (args.isEmpty()) {
        System.err.println("Uso:")
        System.err.println("\t$ java Scanner -\n")
        exitProcess(1)
    }
    try {
        System.loadLibrary("scanner")
    } catch (ule: UnsatisfiedLinkError) {
        System.err.println("Falha ao tentar carregar scanner (.so/.dll)")
    }
    val biodesk = Biodesk(ctx, args)
    biodesk.run()
    return biodesk
}

fun main(args: Array<String>) {
    start(null, args)
}
