/*
 * Pure helpers that turn a Wi-Fi frequency in MHz into a band label or an IEEE 802.11 channel
 * number.
 */
package ch.dorlavo.speedtest.connection

object ConnectionUtils {
    fun getWifiBand(freq: Int): String? {
        if (2401 <= freq && freq < 2496) {
            return "2.4 GHz"
        }
        if ((5170 <= freq && freq < 5331) || (5490 <= freq && freq < 5836)) {
            return "5 GHz"
        }
        if (5925 <= freq && freq < 7126) {
            return "6 GHz"
        }
        // Values outside these ranges, such as 5331–5489, give null.
        return null
    }


    fun ieee80211FrequencyToChannel(freq: Int): Int {
        if (freq == 2484) return 14
        // Example: 2437 gives (2437 - 2407) / 5 = 6.
        if (freq < 2484) return (freq - 2407) / 5
        if (4910 <= freq && freq < 4981) return (freq - 4000) / 5
        // Example: 5180 gives (5180 - 5000) / 5 = 36.
        if (freq < 5925) return (freq - 5000) / 5
        if (freq == 5935) return 2
        if (freq > 45000) // DMG band lower limit
            return (if (58320 <= freq && freq < 70201) (freq - 56160) / 2160 else 0)
        // Remaining 6 GHz values: 5955 gives (5955 - 5950) / 5 = 1.
        return (freq - 5950) / 5
    }}
