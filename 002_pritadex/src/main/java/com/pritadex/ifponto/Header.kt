/*
 * Lays out a device packet: the id and body length fill the first 8 bytes, then come the command,
 * checksum, session and sequence fields, then an optional payload. buildPack fills the
 * preallocated pack, while decode reads these fields back from received bytes.
 */
package com.pritadex.ifponto

@ExperimentalUnsignedTypes
data class Header (var cmd: UShort = 0u, var session: UShort = 0u, var sequence: Int = 0, var _data: UByteArray? = null) {
    var pack_len = HEADER_LENGTH + (_data?.size ?: 0)
    val data_len = pack_len - 8
    val pack = UByteArray(pack_len)

    @ExperimentalUnsignedTypes
    fun buildPack(): UByteArray {
        fillWithInt(pack, 0, id.toUInt(), 4)
        fillWithInt(pack, 4, data_len.toUInt(), 4)
        fillWithInt(pack, 8, cmd.toUInt(), 2)
        // Zeroed before summing so the checksum field adds nothing to its own value.
        fillWithInt(pack, HEADER_CHECKSUM_POS, 0x0u, 2)
        fillWithInt(pack, 12, session.toUInt(), 2)
        fillWithInt(pack, 14, sequence.toUInt(), 2)

        _data?.let { it.copyInto(pack, HEADER_LENGTH, 0, it.size) }

        // Checksum: soma de palavras de 16 bits (little-endian) a partir do byte 8
        var sum = 0
        for (i in 8 .. pack_len-1) {
            if (i % 2 == 0)
                sum += pack[i].toInt() and 0xFF
            else
                sum += (pack[i].toInt() and 0xFF) * 0x100
        }
        // Each result byte adds two bytes of sum and then inverts them. For example, sum 0x12345
        // gives 0x45+0x01 xor 0xFF = 0xB9 and 0x23+0x00 xor 0xFF = 0xDC.
        pack[HEADER_CHECKSUM_POS] = (((sum and 0xff) + ((sum ushr 16) and 0xFF)) xor 0xFF).toUByte()
        pack[HEADER_CHECKSUM_POS + 1] = ((((sum ushr 8) and 0xff) + ((sum ushr 24) and 0xFF)) xor 0xFF).toUByte()
        return pack
    }

    fun decode(bytes: ByteArray):Int {

        if (bytes.size < HEADER_LENGTH) return -1
        cmd = getUShortValue(bytes, 8)
        session = getUShortValue(bytes, 12)
        sequence = getUShortValue(bytes, 14).toInt()

        pack_len = getIntValue(bytes, 4)
        return 0
    }


}
