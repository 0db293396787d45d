/*
 * Stateless static helpers for building strings, filling maps, logging through several loggers,
 * creating a Bundle or BillingResult and doing small integer or float arithmetic. No function
 * touches shared state or depends on another, so they can be called in any order. @JvmStatic makes
 * each one a plain static method for Java callers. Under Kotlin string templates and
 * StringBuilder.append, a null String argument comes out as the text "null".
 */
package app.helpers

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingResult
import com.google.android.gms.internal.measurement.zzbl
import com.google.android.gms.internal.measurement.zzh
import com.google.android.gms.measurement.internal.zzfy
import com.google.android.play.core.internal.ag
import com.google.android.play.core.tasks.i
import org.threeten.bp.temporal.f_2
import org.xmlpull.v1.XmlPullParser
import java.util.Arrays
import java.util.HashMap

object CommonHelpers {

    /**
     * Returns the builder itself, not a String, so the caller can keep appending. For example,
     * ("a", 1, "b", 2, null) holds "a1b2null".
     */
    @JvmStatic
    fun concatMixed(s1: String?, i1: Int, s2: String?, i2: Int, s3: String?): StringBuilder =
        StringBuilder().append(s1).append(i1).append(s2).append(i2).append(s3)

    @JvmStatic
    fun concatWithLong(s1: String?, l: Long, s2: String?): StringBuilder =
        StringBuilder().append(s1).append(l).append(s2)

    @JvmStatic
    fun concatTwo(s1: String?, s2: String?): StringBuilder =
        StringBuilder().append(s1).append(s2)

    @JvmStatic
    fun concatThree(s1: String?, s2: String?, s3: String?): StringBuilder =
        StringBuilder().append(s1).append(s2).append(s3)

    /**
     * Keys and values arrive interleaved, and the value comes before its key (v1 belongs to k1,
     * and so on). Writes happen in order, so a repeated key keeps the later value: if k1 equals
     * k3, the map ends with v3.
     */
    @JvmStatic
    fun putFourEntries(
        v1: Int, m: HashMap<String, Int>, k1: String, v2: Int,
        k2: String, v3: Int, k3: String, v4: Int, k4: String
    ) {
        m[k1] = v1
        m[k2] = v2
        m[k3] = v3
        m[k4] = v4
    }

    /**
     * The three log helpers share the chain c.zzay() ... zza(msg) and differ only in the middle
     * accessor (zzd, zzj or zzk).
     */
    @JvmStatic
    fun logInfo(c: zzfy, msg: String?) {
        c.zzay().zzd().zza(msg)
    }

    @JvmStatic
    fun logWarning(c: zzfy, msg: String?) {
        c.zzay().zzj().zza(msg)
    }

    @JvmStatic
    fun logError(c: zzfy, msg: String?) {
        c.zzay().zzk().zza(msg)
    }

    @JvmStatic
    fun bundleOfString(k: String?, v: String?): Bundle {
        val b = Bundle()
        b.putString(k, v)
        return b
    }

    /**
     * The message is prefix followed by n, so (null, 5) logs "null5" through android.util.Log.
     */
    @JvmStatic
    fun logDebugIndexed(prefix: String?, n: Int, tag: String?) {
        Log.d(tag, prefix + n)
    }

    /**
     * Goes through ExoPlayer's Log wrapper at warning level, not android.util.Log.
     */
    @JvmStatic
    fun logWarnIndexed(prefix: String?, n: Int, tag: String?) {
        com.google.android.exoplayer2.util.Log.w(tag, prefix + n)
    }

    @JvmStatic
    fun logWarnPair(a: String?, b: String?, tag: String?) {
        com.google.android.exoplayer2.util.Log.w(tag, a + b)
    }

    @JvmStatic
    fun buildBillingResult(code: Int, msg: String?): BillingResult {
        val b = BillingResult.newBuilder()
        b.setResponseCode(code)
        b.setDebugMessage(msg)
        return b.build()
    }

    /**
     * Forwards name and args to logger.d and returns a fresh i that is not linked to that call.
     */
    @JvmStatic
    fun createTask(logger: ag, name: String?, args: Array<Any?>): i<Any> {
        logger.d(name, *args)
        return i()
    }

    /**
     * Stores v1 under k1 and returns v2 boxed; v2 is not written into the map.
     */
    @JvmStatic
    fun putLongInFirstMap(v1: Long, m1: PrimaryLongMap, k1: Long?, v2: Long): Long? {
        m1.put(k1, v1)
        return v2
    }

    @JvmStatic
    fun putLongInSecondMap(v1: Long, m2: SecondaryLongMap, k1: Long?, v2: Long): Long? {
        m2.put(k1, v1)
        return v2
    }

    @JvmStatic
    fun invokeMeasurement(command: zzbl, count: Int, args: List<*>, index: Int): Any? {
        // Calls zzh.zzh for its effect, then returns element index of args, which throws if index
        // is out of range.
        zzh.zzh(command.name, count, args)
        return args[index]
    }

    /**
     * Computes (from - to) * t + const. For example, (10, 4, 0.5, 1) gives 6 * 0.5 + 1 = 4.0.
     */
    @JvmStatic
    fun lerp(from: Float, to: Float, t: Float, const: Float): Float =
        (from - to) * t + const

    /**
     * Integer math multiplies before dividing, so (7, 3, 2, 1) gives 21 / 2 = 10, plus 1 = 11. The
     * product wraps if it overflows Int.
     */
    @JvmStatic
    fun scaleAndOffset(start: Int, end: Int, div: Int, offset: Int): Int =
        start * end / div + offset

    /**
     * The !! throws NullPointerException when the key is absent or mapped to null.
     */
    @JvmStatic
    fun getNonNull(map: Map<String, Any?>, key: String, msg: String?): Any =
        map[key]!!

    /**
     * size only sets the builder's starting capacity and never limits or pads the result.
     */
    @JvmStatic
    fun buildSized(size: Int, a: String?, b: Int): String =
        StringBuilder(size).append(a).append(b).toString()

    @JvmStatic
    fun buildSized2(size: Int, a: String?, b: String?): String =
        StringBuilder(size).append(a).append(b).toString()

    @JvmStatic
    fun buildSized3(size: Int, a: String?, b: String?, c: String?): String =
        StringBuilder(size).append(a).append(b).append(c).toString()

    @JvmStatic
    fun buildSized4(size: Int, a: String?, b: String?, c: String?, d: String?): String =
        StringBuilder(size).append(a).append(b).append(c).append(d).toString()

    @JvmStatic
    fun concatInt(a: String?, b: Int): String =
        a + b

    @JvmStatic
    fun concatIntString(a: String?, b: Int, c: String?): String =
        a + b + c

    @JvmStatic
    fun concatIntStringInt(a: String?, b: Int, c: String?, d: Int): String =
        a + b + c + d

    @JvmStatic
    fun concatLong(a: String?, b: Long): String =
        a + b

    @JvmStatic
    fun concatFragment(a: String?, b: Fragment?, c: String?): String =
        a + b + c

    /**
     * A null a becomes "null" through toString(), so (null, 1) returns 5.
     */
    @JvmStatic
    fun lengthPlus(a: String?, b: Int): Int =
        a.toString().length + b

    @JvmStatic
    fun concatStrings(a: String?, b: String?): String =
        a + b

    @JvmStatic
    fun concatStringsThree(a: String?, b: String?, c: String?): String =
        a + b + c

    @JvmStatic
    fun concatTemporal(a: String?, b: f_2?): String =
        a + b

    /**
     * The appendX helpers change the builder they are given and return all of its text, including
     * whatever it held before.
     */
    @JvmStatic
    fun appendIntChar(sb: StringBuilder, i: Int, c: Char): String {
        sb.append(i)
        sb.append(c)
        return sb.toString()
    }

    @JvmStatic
    fun appendIntString(sb: StringBuilder, i: Int, s: String?): String {
        sb.append(i)
        sb.append(s)
        return sb.toString()
    }

    @JvmStatic
    fun appendTwo(sb: StringBuilder, a: String?, b: String?): String {
        sb.append(a)
        sb.append(b)
        return sb.toString()
    }

    @JvmStatic
    fun appendThree(sb: StringBuilder, a: String?, b: String?, c: String?): String {
        sb.append(a)
        sb.append(b)
        sb.append(c)
        return sb.toString()
    }

    @JvmStatic
    fun appendParserPosition(parser: XmlPullParser, sb: StringBuilder, s: String?): String {
        sb.append(parser.positionDescription)
        sb.append(s)
        return sb.toString()
    }

    /**
     * Arrays.copyOf cuts args to length or pads them with nulls; padded slots print as "null"
     * under %s. A negative length throws NegativeArraySizeException.
     */
    @JvmStatic
    fun formatArray(args: Array<Any?>, length: Int, fmt: String, msg: String?): String =
        String.format(fmt, *Arrays.copyOf(args, length))

    @JvmStatic
    fun newSizedBuilder(size: Int, a: String?, b: String?, c: String?, d: String?): StringBuilder =
        StringBuilder(size).append(a).append(b).append(c).append(d)

    /**
     * Adds prevHash to the string's hash, then multiplies; Int overflow wraps. For example, ("a",
     * 0, 31) gives 97 * 31 = 3007.
     */
    @JvmStatic
    fun hashMix(s: String, prevHash: Int, multiplier: Int): Int =
        (s.hashCode() + prevHash) * multiplier

    @JvmStatic
    fun newBuilderOf(s: String?): StringBuilder =
        StringBuilder().append(s)

    @JvmStatic
    fun newBuilderWithInt(prefix: String?, n: Int, suffix: String?): StringBuilder =
        StringBuilder().append(prefix).append(n).append(suffix)
}
