/*
 * Checks an Ed25519 signature against a 32-byte public key and a message, and returns true only
 * when every step succeeds. verify decodes the key into a point in extended coordinates and hashes
 * R, the key and the message with SHA-512. It reduces that hash to a scalar, then compares the
 * encoding of s·B plus the hash times the decoded point against R. Field elements are 16-entry
 * LongArrays that add and subtract leave unreduced, and multiply and packToBytes bring them back
 * into range through reduce. Points are four such arrays, which pointAdd and scalarMultiply
 * overwrite in place.
 */
package com.zalsalin.optiview.ads.core

import java.security.MessageDigest

/**
 * Ed25519 signature verification. Field elements are held as 16 limbs of 16 bits each.
 */
internal object Ed25519 {
    private val twoD = longArrayOf(61785L, 9906L, 39828L, 60374L, 45398L, 33411L, 5274L, 224L, 53552L, 61171L, 33010L, 6542L, 64743L, 22239L, 55772L, 9222L)
    private val baseX = longArrayOf(54554L, 36645L, 11616L, 51542L, 42930L, 38181L, 51040L, 26924L, 56412L, 64982L, 57905L, 49316L, 21502L, 52590L, 14035L, 8553L)
    private val baseY = longArrayOf(26200L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L, 26214L)
    private val sqrtMinusOne = longArrayOf(41136L, 18958L, 6951L, 50414L, 58488L, 44335L, 6150L, 12099L, 55207L, 15867L, 153L, 11085L, 57099L, 20417L, 9344L, 11139L)
    private val curveD = longArrayOf(30883L, 4953L, 19914L, 30187L, 55467L, 16705L, 2637L, 112L, 59544L, 30585L, 16505L, 36039L, 65139L, 11119L, 27886L, 20995L)

    private val groupOrder = longArrayOf(
        237L, 211L, 245L, 92L, 26L, 99L, 18L, 88L, 214L, 156L, 247L, 162L, 222L, 249L, 222L, 20L,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16L
    )

    fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        // Any other length fails at once, before any arithmetic or hashing.
        if (signature.size != 64 || publicKey.size != 32) return false
        val q = Array(4) { LongArray(16) }
        val h = arrayOf(LongArray(16), LongArray(16), LongArray(16), LongArray(16))
        val t = LongArray(16)
        val t2 = LongArray(16)
        val t3 = LongArray(16)
        val t4 = LongArray(16)
        val t5 = LongArray(16)
        val t6 = LongArray(16)
        val one = LongArray(16)
        one[0] = 1L
        q[2] = one
        q[0] = LongArray(16)
        q[1] = LongArray(16)
        q[3] = LongArray(16)
        // Decompress the public key point: unpack y, then recover x
        for (i in 0 until 16) {
            // Each limb takes two key bytes, low byte first.
            q[1][i] = (publicKey[2 * i].toLong() and 255L) + ((publicKey[2 * i + 1].toLong() and 255L) shl 8)
        }
        // Clearing bit 255 drops the x sign bit, which is read later from publicKey[31].
        q[1][15] = q[1][15] and 0x7FFFL
        // t3 becomes y² − 1 and t4 becomes curveD·y² + 1, the numerator and denominator whose
        // quotient must equal x².
        multiply(t3, q[1], q[1])
        multiply(t4, t3, curveD)
        subtract(t3, t3, q[2])
        add(t4, q[2], t4)
        multiply(t5, t4, t4)
        multiply(t6, t5, t5)
        val t7 = LongArray(16)
        multiply(t7, t6, t5)
        multiply(t, t7, t3)
        multiply(t, t, t4)
        val t8 = t.copyOf(16)
        // Square-and-multiply for exponent 2^252 − 3: t8 starts as t for the top bit, and bits 250
        // down to 0 are all one except bit 1, which only squares.
        for (i in 250 downTo 0) {
            multiply(t8, t8, t8)
            if (i != 1) {
                multiply(t8, t8, t)
            }
        }
        t8.copyInto(t)
        multiply(t, t, t3)
        multiply(t, t, t4)
        multiply(t, t, t4)
        multiply(q[0], t, t4)
        multiply(t2, q[0], q[0])
        multiply(t2, t2, t4)

        val pack1 = ByteArray(32)
        val pack2 = ByteArray(32)
        packToBytes(pack1, t2)
        packToBytes(pack2, t3)

        var diff = 0
        for (i in 0 until 32) {
            diff = diff or ((pack1[i].toInt() xor pack2[i].toInt()) and 0xFF)
        }

        // If the first root candidate squared times t4 does not match t3, multiplying by
        // sqrtMinusOne gives the other candidate.
        if (diff != 0) {
            multiply(q[0], q[0], sqrtMinusOne)
        }

        multiply(t2, q[0], q[0])
        multiply(t2, t2, t4)

        packToBytes(pack1, t2)
        packToBytes(pack2, t3)

        diff = 0
        for (i in 0 until 32) {
            diff = diff or ((pack1[i].toInt() xor pack2[i].toInt()) and 0xFF)
        }

        // When neither candidate squares back to t3, the key does not decode to a point and
        // verification fails.
        if (diff != 0) return false

        val pack3 = ByteArray(32)
        packToBytes(pack3, q[0])

        val parityTarget = (publicKey[31].toInt() and 0xFF) shr 7
        // When the low bit of x equals the key's sign bit, x is negated, so q holds the negation
        // of the encoded point and the later sum becomes s·B − h·A.
        if ((pack3[0].toInt() and 1) == parityTarget) {
            subtract(q[0], LongArray(16), q[0])
        }

        // T = x·y because Z is one.
        multiply(q[3], q[0], q[1])

        val digest = MessageDigest.getInstance("SHA-512")
        // The hash input order is R (the first half of the signature), then the key, then the
        // message.
        digest.update(signature, 0, 32)
        digest.update(publicKey)
        digest.update(message)
        val hashBytes = digest.digest()

        // Reduce the 512-bit hash modulo the group order
        val expanded = LongArray(64)
        for (i in 0 until 64) {
            expanded[i] = hashBytes[i].toLong() and 255L
        }

        // Zeroing first leaves bytes 32..63 at zero, since only the first 32 are rewritten with
        // the scalar.
        for (i in 0 until 64) {
            hashBytes[i] = 0
        }

        // Folds bytes 63 down to 32 into lower positions. The only high byte of groupOrder is 16
        // at index 31, so subtracting 16·expanded[i]·groupOrder shifted by i − 32 bytes cancels
        // expanded[i] and changes only positions i − 32 to i − 13. Adding 128 before the shift
        // rounds each carry, which keeps the bytes signed and near zero.
        for (i in 63 downTo 32) {
            var carry = 0L
            for (j in i - 32 until i - 12) {
                val temp = expanded[j] + carry - (16 * expanded[i] * groupOrder[j - (i - 32)])
                expanded[j] = temp
                carry = (temp + 128) shr 8
                expanded[j] = temp - (carry shl 8)
            }
            expanded[i - 12] += carry
            expanded[i] = 0
        }

        var carry = 0L
        for (i in 0 until 32) {
            // expanded[31] shr 4 counts the multiples of 2^252 still present. Subtracting that
            // many groupOrder, and then the leftover carry times groupOrder, brings the value into
            // range.
            val temp = expanded[i] + carry - ((expanded[31] shr 4) * groupOrder[i])
            expanded[i] = temp
            carry = temp shr 8
            expanded[i] = temp and 255L
        }

        for (i in 0 until 32) {
            expanded[i] -= carry * groupOrder[i]
        }

        // The final carry pass writes the scalar into hashBytes as 32 little-endian bytes, and
        // expanded[32] only receives the last carry.
        for (i in 0 until 32) {
            expanded[i + 1] += expanded[i] shr 8
            hashBytes[i] = (expanded[i] and 255L).toByte()
        }

        val scalarResult = arrayOf(LongArray(16), LongArray(16), LongArray(16), LongArray(16))
        // scalarMultiply overwrites the limbs of q while it runs, so q no longer holds the decoded
        // key afterwards.
        scalarMultiply(scalarResult, q, hashBytes)

        val basePoint = arrayOf(LongArray(16), LongArray(16), LongArray(16), LongArray(16))
        basePoint[0] = baseX.copyOf(16)
        basePoint[1] = baseY.copyOf(16)
        basePoint[2] = LongArray(16).apply { this[0] = 1L }
        basePoint[3] = LongArray(16)
        multiply(basePoint[3], baseX, baseY)

        // s is the second half of the signature.
        scalarMultiply(h, basePoint, signature.copyOfRange(32, 64))
        pointAdd(h, scalarResult)

        val outPack = ByteArray(32)
        val tx = LongArray(16)
        val ty = LongArray(16)
        val zInv = LongArray(16)

        // Invert z by raising it to p - 2
        val zVal = h[2].copyOf()
        // The exponent p − 2 = 2^255 − 21 has zeros only at bits 2 and 4 below its top bit, so
        // those steps only square.
        for (i in 253 downTo 0) {
            multiply(zVal, zVal, zVal)
            if (i != 2 && i != 4) {
                multiply(zVal, zVal, h[2])
            }
        }
        zVal.copyInto(zInv)

        multiply(tx, h[0], zInv)
        multiply(ty, h[1], zInv)
        packToBytes(outPack, ty)

        // Sets the top bit of the encoding to the low bit of x, matching the way the key is
        // encoded.
        val parity = outPack[31].toInt() xor (((ByteArray(32).also { packToBytes(it, tx) })[0].toInt() and 1) shl 7)
        outPack[31] = parity.toByte()

        var finalDiff = 0
        // Every byte is OR-ed in, so the loop does not stop at the first mismatch.
        for (i in 0 until 32) {
            finalDiff = finalDiff or ((outPack[i].toInt() xor signature[i].toInt()) and 255)
        }

        return finalDiff == 0
    }

    // Propagates carries between limbs, folding the overflow back into limb 0
    private fun reduce(a: LongArray) {
        // Each limb is offset by 2^16, so the arithmetic shift gives carry + 1 even for negative
        // limbs. Starting carry at 1 and adding carry − 1 to the next limb cancels the offset. For
        // example, a limb of 70000 with carry 1 gives temp 135536 and carry 2, leaves 4464 and
        // passes +1 on. The top carry folds into limb 0 times 38, because 2^256 ≡ 38 mod 2^255 −
        // 19.
        var carry = 1L
        for (i in 0 until 16) {
            val temp = a[i] + carry + 65535L
            carry = temp shr 16
            a[i] = temp - (carry shl 16)
        }
        a[0] += 38 * (carry - 1)
    }

    // Fully reduces a field element and writes it as 32 little-endian bytes
    private fun packToBytes(out: ByteArray, n: LongArray) {
        val m = LongArray(16)
        val t = n.copyOf()
        reduce(t)
        reduce(t)
        reduce(t)

        // Three reduce passes bring the limbs into 0..65535. Each round subtracts p, written as
        // limbs 65517, 65535 … 65535, 32767, with borrows. If bit 16 of limb 15 shows no borrow,
        // mask becomes all ones and t takes m. Two rounds leave the value below p.
        for (j in 0 until 2) {
            m[0] = t[0] - 65517
            for (i in 1 until 15) {
                m[i] = t[i] - 65535 - ((m[i - 1] shr 16) and 1)
                m[i - 1] = m[i - 1] and 65535
            }
            m[15] = t[15] - 32767 - ((m[14] shr 16) and 1)
            val b = (m[15] shr 16) and 1
            m[14] = m[14] and 65535

            val mask = (1 - b - 1).inv()
            for (i in 0 until 16) {
                val tmp = mask and (t[i] xor m[i])
                t[i] = t[i] xor tmp
                m[i] = m[i] xor tmp
            }
        }

        for (i in 0 until 16) {
            out[2 * i] = (t[i] and 255).toByte()
            out[2 * i + 1] = (t[i] shr 8).toByte()
        }
    }

    /**
     * There is no carrying, so limbs may grow past 16 bits until a later multiply or pack.
     */
    private fun add(o: LongArray, a: LongArray, b: LongArray) {
        for (i in 0 until 16) {
            o[i] = a[i] + b[i]
        }
    }

    /**
     * Limbs may go negative, and the arithmetic shift in reduce handles the sign.
     */
    private fun subtract(o: LongArray, a: LongArray, b: LongArray) {
        for (i in 0 until 16) {
            o[i] = a[i] - b[i]
        }
    }

    private fun multiply(o: LongArray, a: LongArray, b: LongArray) {
        // Schoolbook product into 31 limbs. Limbs 16..30 fold into 0..14 times 38, since 2^256 ≡
        // 38, and two reduce passes absorb the large sums.
        val t = LongArray(31)
        for (i in 0 until 16) {
            for (j in 0 until 16) {
                t[i + j] += a[i] * b[j]
            }
        }
        for (i in 0 until 15) {
            t[i] += 38 * t[i + 16]
        }
        for (i in 0 until 16) {
            o[i] = t[i]
        }
        reduce(o)
        reduce(o)
    }

    /**
     * Adds q into p in extended coordinates. Every temporary is computed before p is written, so
     * pointAdd(p, p) doubles correctly even though both arguments are the same arrays.
     */
    private fun pointAdd(p: Array<LongArray>, q: Array<LongArray>) {
        val a = LongArray(16)
        val b = LongArray(16)
        val c = LongArray(16)
        val d = LongArray(16)
        val e = LongArray(16)
        val f = LongArray(16)
        val g = LongArray(16)
        val h = LongArray(16)

        subtract(a, p[1], p[0])
        subtract(h, q[1], q[0])
        multiply(a, a, h)
        add(b, p[0], p[1])
        add(h, q[0], q[1])
        multiply(b, b, h)
        multiply(c, p[3], q[3])
        multiply(c, c, twoD)
        multiply(d, p[2], q[2])
        add(d, d, d)
        subtract(e, b, a)
        subtract(f, d, c)
        add(g, d, c)
        add(h, b, a)
        multiply(p[0], e, f)
        multiply(p[1], h, g)
        multiply(p[2], g, f)
        multiply(p[3], e, h)
    }

    // Swaps p and q in constant time when b is 1
    private fun conditionalSwap(p: Array<LongArray>, q: Array<LongArray>, b: Int) {
        for (i in 0 until 4) {
            // b = 1 gives (0).inv(), all ones, so every limb pair swaps; b = 0 gives (−1).inv() =
            // 0, and nothing changes. The limb contents move, not the array references.
            val mask = (b - 1L).inv()
            for (j in 0 until 16) {
                val tmp = mask and (p[i][j] xor q[i][j])
                p[i][j] = p[i][j] xor tmp
                q[i][j] = q[i][j] xor tmp
            }
        }
    }

    /**
     * Ladder over bits 255 down to 0 of s, read little-endian, so s needs at least 32 bytes. p
     * starts as the identity (0, 1, 1, 0) and ends as s·q, and q is changed as well.
     */
    private fun scalarMultiply(p: Array<LongArray>, q: Array<LongArray>, s: ByteArray) {
        p[0] = LongArray(16)
        p[1] = LongArray(16).apply { this[0] = 1L }
        p[2] = LongArray(16).apply { this[0] = 1L }
        p[3] = LongArray(16)

        for (i in 255 downTo 0) {
            val b = (s[i / 8].toInt() shr (i and 7)) and 1
            conditionalSwap(p, q, b)
            pointAdd(q, p)
            pointAdd(p, p)
            conditionalSwap(p, q, b)
        }
    }
}
