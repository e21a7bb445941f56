/*
 * Holds the fixed theme tables: a list of accent color strings and two lists of FenixTheme
 * entries, each entry pairing three small integers with four Android style resources. themez
 * covers the Light and Dark style variants for every third-argument value from 0 to 11.
 * nightThemez repeats only its Dark entries, in a more compact order. The same FenixTheme
 * arguments appear at different positions in the two lists, so a position found in one list cannot
 * be used to index the other. Every style referenced here must exist as a resource, or the
 * generated R.style fields will not compile.
 */
package it.tallarel.android.fenix2.theme

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.FenixTheme

/**
 * Twelve color strings, each "#" followed by six hex digits, with upper- and lowercase letters
 * mixed across entries. Valid indices are 0 to 11, the same range the third FenixTheme argument
 * covers in both lists below. Adding or removing a color without a matching group of FenixTheme
 * entries leaves the two ranges out of step.
 */
val themeAccents = listOf("#fdba54", "#ff6b3d", "#e8383f",
        "#1abc9c", "#4DB6AC", "#27ae60", "#66b8fe", "#3498db", "#145ECC", "#D500F9", "#5d5d96", "#6A1B9A")

/**
 * Eighty-four entries in twelve groups of seven, one group per third-argument value from 0 to 11.
 * Inside a group, three entries with first argument 0 (the AppTheme_Light styles, second argument
 * 0 to 2) come first, then four entries with first argument 1 (the AppTheme_Dark styles, second
 * argument 0 to 3). So a Light entry sits at third*7 + second and a Dark entry at third*7 + 3 +
 * second. For example, FenixTheme(1, 2, 5) is at 5*7 + 3 + 2 = 40. Each entry's four styles share
 * the base name AppTheme_Light<second>_<third> or AppTheme_Dark<second>_<third>: first the plain
 * style, then the _Swipable, _Translucent and _Profile variants. Inserting an entry anywhere but
 * the end shifts every later position.
 */
val themez = listOf(
        FenixTheme(0, 0, 0, R.style.AppTheme_Light0_0, R.style.AppTheme_Light0_0_Swipable, R.style.AppTheme_Light0_0_Translucent, R.style.AppTheme_Light0_0_Profile),
        FenixTheme(0, 1, 0, R.style.AppTheme_Light1_0, R.style.AppTheme_Light1_0_Swipable, R.style.AppTheme_Light1_0_Translucent, R.style.AppTheme_Light1_0_Profile),
        FenixTheme(0, 2, 0, R.style.AppTheme_Light2_0, R.style.AppTheme_Light2_0_Swipable, R.style.AppTheme_Light2_0_Translucent, R.style.AppTheme_Light2_0_Profile),
        FenixTheme(1, 0, 0, R.style.AppTheme_Dark0_0, R.style.AppTheme_Dark0_0_Swipable, R.style.AppTheme_Dark0_0_Translucent, R.style.AppTheme_Dark0_0_Profile),
        FenixTheme(1, 1, 0, R.style.AppTheme_Dark1_0, R.style.AppTheme_Dark1_0_Swipable, R.style.AppTheme_Dark1_0_Translucent, R.style.AppTheme_Dark1_0_Profile),
        FenixTheme(1, 2, 0, R.style.AppTheme_Dark2_0, R.style.AppTheme_Dark2_0_Swipable, R.style.AppTheme_Dark2_0_Translucent, R.style.AppTheme_Dark2_0_Profile),
        FenixTheme(1, 3, 0, R.style.AppTheme_Dark3_0, R.style.AppTheme_Dark3_0_Swipable, R.style.AppTheme_Dark3_0_Translucent, R.style.AppTheme_Dark3_0_Profile),

        FenixTheme(0, 0, 1, R.style.AppTheme_Light0_1, R.style.AppTheme_Light0_1_Swipable, R.style.AppTheme_Light0_1_Translucent, R.style.AppTheme_Light0_1_Profile),
        FenixTheme(0, 1, 1, R.style.AppTheme_Light1_1, R.style.AppTheme_Light1_1_Swipable, R.style.AppTheme_Light1_1_Translucent, R.style.AppTheme_Light1_1_Profile),
        FenixTheme(0, 2, 1, R.style.AppTheme_Light2_1, R.style.AppTheme_Light2_1_Swipable, R.style.AppTheme_Light2_1_Translucent, R.style.AppTheme_Light2_1_Profile),
        FenixTheme(1, 0, 1, R.style.AppTheme_Dark0_1, R.style.AppTheme_Dark0_1_Swipable, R.style.AppTheme_Dark0_1_Translucent, R.style.AppTheme_Dark0_1_Profile),
        FenixTheme(1, 1, 1, R.style.AppTheme_Dark1_1, R.style.AppTheme_Dark1_1_Swipable, R.style.AppTheme_Dark1_1_Translucent, R.style.AppTheme_Dark1_1_Profile),
        FenixTheme(1, 2, 1, R.style.AppTheme_Dark2_1, R.style.AppTheme_Dark2_1_Swipable, R.style.AppTheme_Dark2_1_Translucent, R.style.AppTheme_Dark2_1_Profile),
        FenixTheme(1, 3, 1, R.style.AppTheme_Dark3_1, R.style.AppTheme_Dark3_1_Swipable, R.style.AppTheme_Dark3_1_Translucent, R.style.AppTheme_Dark3_1_Profile),

        FenixTheme(0, 0, 2, R.style.AppTheme_Light0_2, R.style.AppTheme_Light0_2_Swipable, R.style.AppTheme_Light0_2_Translucent, R.style.AppTheme_Light0_2_Profile),
        FenixTheme(0, 1, 2, R.style.AppTheme_Light1_2, R.style.AppTheme_Light1_2_Swipable, R.style.AppTheme_Light1_2_Translucent, R.style.AppTheme_Light1_2_Profile),
        FenixTheme(0, 2, 2, R.style.AppTheme_Light2_2, R.style.AppTheme_Light2_2_Swipable, R.style.AppTheme_Light2_2_Translucent, R.style.AppTheme_Light2_2_Profile),
        FenixTheme(1, 0, 2, R.style.AppTheme_Dark0_2, R.style.AppTheme_Dark0_2_Swipable, R.style.AppTheme_Dark0_2_Translucent, R.style.AppTheme_Dark0_2_Profile),
        FenixTheme(1, 1, 2, R.style.AppTheme_Dark1_2, R.style.AppTheme_Dark1_2_Swipable, R.style.AppTheme_Dark1_2_Translucent, R.style.AppTheme_Dark1_2_Profile),
        FenixTheme(1, 2, 2, R.style.AppTheme_Dark2_2, R.style.AppTheme_Dark2_2_Swipable, R.style.AppTheme_Dark2_2_Translucent, R.style.AppTheme_Dark2_2_Profile),
        FenixTheme(1, 3, 2, R.style.AppTheme_Dark3_2, R.style.AppTheme_Dark3_2_Swipable, R.style.AppTheme_Dark3_2_Translucent, R.style.AppTheme_Dark3_2_Profile),

        FenixTheme(0, 0, 3, R.style.AppTheme_Light0_3, R.style.AppTheme_Light0_3_Swipable, R.style.AppTheme_Light0_3_Translucent, R.style.AppTheme_Light0_3_Profile),
        FenixTheme(0, 1, 3, R.style.AppTheme_Light1_3, R.style.AppTheme_Light1_3_Swipable, R.style.AppTheme_Light1_3_Translucent, R.style.AppTheme_Light1_3_Profile),
        FenixTheme(0, 2, 3, R.style.AppTheme_Light2_3, R.style.AppTheme_Light2_3_Swipable, R.style.AppTheme_Light2_3_Translucent, R.style.AppTheme_Light2_3_Profile),
        FenixTheme(1, 0, 3, R.style.AppTheme_Dark0_3, R.style.AppTheme_Dark0_3_Swipable, R.style.AppTheme_Dark0_3_Translucent, R.style.AppTheme_Dark0_3_Profile),
        FenixTheme(1, 1, 3, R.style.AppTheme_Dark1_3, R.style.AppTheme_Dark1_3_Swipable, R.style.AppTheme_Dark1_3_Translucent, R.style.AppTheme_Dark1_3_Profile),
        FenixTheme(1, 2, 3, R.style.AppTheme_Dark2_3, R.style.AppTheme_Dark2_3_Swipable, R.style.AppTheme_Dark2_3_Translucent, R.style.AppTheme_Dark2_3_Profile),
        FenixTheme(1, 3, 3, R.style.AppTheme_Dark3_3, R.style.AppTheme_Dark3_3_Swipable, R.style.AppTheme_Dark3_3_Translucent, R.style.AppTheme_Dark3_3_Profile),

        FenixTheme(0, 0, 4, R.style.AppTheme_Light0_4, R.style.AppTheme_Light0_4_Swipable, R.style.AppTheme_Light0_4_Translucent, R.style.AppTheme_Light0_4_Profile),
        FenixTheme(0, 1, 4, R.style.AppTheme_Light1_4, R.style.AppTheme_Light1_4_Swipable, R.style.AppTheme_Light1_4_Translucent, R.style.AppTheme_Light1_4_Profile),
        FenixTheme(0, 2, 4, R.style.AppTheme_Light2_4, R.style.AppTheme_Light2_4_Swipable, R.style.AppTheme_Light2_4_Translucent, R.style.AppTheme_Light2_4_Profile),
        FenixTheme(1, 0, 4, R.style.AppTheme_Dark0_4, R.style.AppTheme_Dark0_4_Swipable, R.style.AppTheme_Dark0_4_Translucent, R.style.AppTheme_Dark0_4_Profile),
        FenixTheme(1, 1, 4, R.style.AppTheme_Dark1_4, R.style.AppTheme_Dark1_4_Swipable, R.style.AppTheme_Dark1_4_Translucent, R.style.AppTheme_Dark1_4_Profile),
        FenixTheme(1, 2, 4, R.style.AppTheme_Dark2_4, R.style.AppTheme_Dark2_4_Swipable, R.style.AppTheme_Dark2_4_Translucent, R.style.AppTheme_Dark2_4_Profile),
        FenixTheme(1, 3, 4, R.style.AppTheme_Dark3_4, R.style.AppTheme_Dark3_4_Swipable, R.style.AppTheme_Dark3_4_Translucent, R.style.AppTheme_Dark3_4_Profile),

        FenixTheme(0, 0, 5, R.style.AppTheme_Light0_5, R.style.AppTheme_Light0_5_Swipable, R.style.AppTheme_Light0_5_Translucent, R.style.AppTheme_Light0_5_Profile),
        FenixTheme(0, 1, 5, R.style.AppTheme_Light1_5, R.style.AppTheme_Light1_5_Swipable, R.style.AppTheme_Light1_5_Translucent, R.style.AppTheme_Light1_5_Profile),
        FenixTheme(0, 2, 5, R.style.AppTheme_Light2_5, R.style.AppTheme_Light2_5_Swipable, R.style.AppTheme_Light2_5_Translucent, R.style.AppTheme_Light2_5_Profile),
        FenixTheme(1, 0, 5, R.style.AppTheme_Dark0_5, R.style.AppTheme_Dark0_5_Swipable, R.style.AppTheme_Dark0_5_Translucent, R.style.AppTheme_Dark0_5_Profile),
        FenixTheme(1, 1, 5, R.style.AppTheme_Dark1_5, R.style.AppTheme_Dark1_5_Swipable, R.style.AppTheme_Dark1_5_Translucent, R.style.AppTheme_Dark1_5_Profile),
        FenixTheme(1, 2, 5, R.style.AppTheme_Dark2_5, R.style.AppTheme_Dark2_5_Swipable, R.style.AppTheme_Dark2_5_Translucent, R.style.AppTheme_Dark2_5_Profile),
        FenixTheme(1, 3, 5, R.style.AppTheme_Dark3_5, R.style.AppTheme_Dark3_5_Swipable, R.style.AppTheme_Dark3_5_Translucent, R.style.AppTheme_Dark3_5_Profile),

        FenixTheme(0, 0, 6, R.style.AppTheme_Light0_6, R.style.AppTheme_Light0_6_Swipable, R.style.AppTheme_Light0_6_Translucent, R.style.AppTheme_Light0_6_Profile),
        FenixTheme(0, 1, 6, R.style.AppTheme_Light1_6, R.style.AppTheme_Light1_6_Swipable, R.style.AppTheme_Light1_6_Translucent, R.style.AppTheme_Light1_6_Profile),
        FenixTheme(0, 2, 6, R.style.AppTheme_Light2_6, R.style.AppTheme_Light2_6_Swipable, R.style.AppTheme_Light2_6_Translucent, R.style.AppTheme_Light2_6_Profile),
        FenixTheme(1, 0, 6, R.style.AppTheme_Dark0_6, R.style.AppTheme_Dark0_6_Swipable, R.style.AppTheme_Dark0_6_Translucent, R.style.AppTheme_Dark0_6_Profile),
        FenixTheme(1, 1, 6, R.style.AppTheme_Dark1_6, R.style.AppTheme_Dark1_6_Swipable, R.style.AppTheme_Dark1_6_Translucent, R.style.AppTheme_Dark1_6_Profile),
        FenixTheme(1, 2, 6, R.style.AppTheme_Dark2_6, R.style.AppTheme_Dark2_6_Swipable, R.style.AppTheme_Dark2_6_Translucent, R.style.AppTheme_Dark2_6_Profile),
        FenixTheme(1, 3, 6, R.style.AppTheme_Dark3_6, R.style.AppTheme_Dark3_6_Swipable, R.style.AppTheme_Dark3_6_Translucent, R.style.AppTheme_Dark3_6_Profile),

        FenixTheme(0, 0, 7, R.style.AppTheme_Light0_7, R.style.AppTheme_Light0_7_Swipable, R.style.AppTheme_Light0_7_Translucent, R.style.AppTheme_Light0_7_Profile),
        FenixTheme(0, 1, 7, R.style.AppTheme_Light1_7, R.style.AppTheme_Light1_7_Swipable, R.style.AppTheme_Light1_7_Translucent, R.style.AppTheme_Light1_7_Profile),
        FenixTheme(0, 2, 7, R.style.AppTheme_Light2_7, R.style.AppTheme_Light2_7_Swipable, R.style.AppTheme_Light2_7_Translucent, R.style.AppTheme_Light2_7_Profile),
        FenixTheme(1, 0, 7, R.style.AppTheme_Dark0_7, R.style.AppTheme_Dark0_7_Swipable, R.style.AppTheme_Dark0_7_Translucent, R.style.AppTheme_Dark0_7_Profile),
        FenixTheme(1, 1, 7, R.style.AppTheme_Dark1_7, R.style.AppTheme_Dark1_7_Swipable, R.style.AppTheme_Dark1_7_Translucent, R.style.AppTheme_Dark1_7_Profile),
        FenixTheme(1, 2, 7, R.style.AppTheme_Dark2_7, R.style.AppTheme_Dark2_7_Swipable, R.style.AppTheme_Dark2_7_Translucent, R.style.AppTheme_Dark2_7_Profile),
        FenixTheme(1, 3, 7, R.style.AppTheme_Dark3_7, R.style.AppTheme_Dark3_7_Swipable, R.style.AppTheme_Dark3_7_Translucent, R.style.AppTheme_Dark3_7_Profile),

        FenixTheme(0, 0, 8, R.style.AppTheme_Light0_8, R.style.AppTheme_Light0_8_Swipable, R.style.AppTheme_Light0_8_Translucent, R.style.AppTheme_Light0_8_Profile),
        FenixTheme(0, 1, 8, R.style.AppTheme_Light1_8, R.style.AppTheme_Light1_8_Swipable, R.style.AppTheme_Light1_8_Translucent, R.style.AppTheme_Light1_8_Profile),
        FenixTheme(0, 2, 8, R.style.AppTheme_Light2_8, R.style.AppTheme_Light2_8_Swipable, R.style.AppTheme_Light2_8_Translucent, R.style.AppTheme_Light2_8_Profile),
        FenixTheme(1, 0, 8, R.style.AppTheme_Dark0_8, R.style.AppTheme_Dark0_8_Swipable, R.style.AppTheme_Dark0_8_Translucent, R.style.AppTheme_Dark0_8_Profile),
        FenixTheme(1, 1, 8, R.style.AppTheme_Dark1_8, R.style.AppTheme_Dark1_8_Swipable, R.style.AppTheme_Dark1_8_Translucent, R.style.AppTheme_Dark1_8_Profile),
        FenixTheme(1, 2, 8, R.style.AppTheme_Dark2_8, R.style.AppTheme_Dark2_8_Swipable, R.style.AppTheme_Dark2_8_Translucent, R.style.AppTheme_Dark2_8_Profile),
        FenixTheme(1, 3, 8, R.style.AppTheme_Dark3_8, R.style.AppTheme_Dark3_8_Swipable, R.style.AppTheme_Dark3_8_Translucent, R.style.AppTheme_Dark3_8_Profile),

        FenixTheme(0, 0, 9, R.style.AppTheme_Light0_9, R.style.AppTheme_Light0_9_Swipable, R.style.AppTheme_Light0_9_Translucent, R.style.AppTheme_Light0_9_Profile),
        FenixTheme(0, 1, 9, R.style.AppTheme_Light1_9, R.style.AppTheme_Light1_9_Swipable, R.style.AppTheme_Light1_9_Translucent, R.style.AppTheme_Light1_9_Profile),
        FenixTheme(0, 2, 9, R.style.AppTheme_Light2_9, R.style.AppTheme_Light2_9_Swipable, R.style.AppTheme_Light2_9_Translucent, R.style.AppTheme_Light2_9_Profile),
        FenixTheme(1, 0, 9, R.style.AppTheme_Dark0_9, R.style.AppTheme_Dark0_9_Swipable, R.style.AppTheme_Dark0_9_Translucent, R.style.AppTheme_Dark0_9_Profile),
        FenixTheme(1, 1, 9, R.style.AppTheme_Dark1_9, R.style.AppTheme_Dark1_9_Swipable, R.style.AppTheme_Dark1_9_Translucent, R.style.AppTheme_Dark1_9_Profile),
        FenixTheme(1, 2, 9, R.style.AppTheme_Dark2_9, R.style.AppTheme_Dark2_9_Swipable, R.style.AppTheme_Dark2_9_Translucent, R.style.AppTheme_Dark2_9_Profile),
        FenixTheme(1, 3, 9, R.style.AppTheme_Dark3_9, R.style.AppTheme_Dark3_9_Swipable, R.style.AppTheme_Dark3_9_Translucent, R.style.AppTheme_Dark3_9_Profile),

        FenixTheme(0, 0, 10, R.style.AppTheme_Light0_10, R.style.AppTheme_Light0_10_Swipable, R.style.AppTheme_Light0_10_Translucent, R.style.AppTheme_Light0_10_Profile),
        FenixTheme(0, 1, 10, R.style.AppTheme_Light1_10, R.style.AppTheme_Light1_10_Swipable, R.style.AppTheme_Light1_10_Translucent, R.style.AppTheme_Light1_10_Profile),
        FenixTheme(0, 2, 10, R.style.AppTheme_Light2_10, R.style.AppTheme_Light2_10_Swipable, R.style.AppTheme_Light2_10_Translucent, R.style.AppTheme_Light2_10_Profile),
        FenixTheme(1, 0, 10, R.style.AppTheme_Dark0_10, R.style.AppTheme_Dark0_10_Swipable, R.style.AppTheme_Dark0_10_Translucent, R.style.AppTheme_Dark0_10_Profile),
        FenixTheme(1, 1, 10, R.style.AppTheme_Dark1_10, R.style.AppTheme_Dark1_10_Swipable, R.style.AppTheme_Dark1_10_Translucent, R.style.AppTheme_Dark1_10_Profile),
        FenixTheme(1, 2, 10, R.style.AppTheme_Dark2_10, R.style.AppTheme_Dark2_10_Swipable, R.style.AppTheme_Dark2_10_Translucent, R.style.AppTheme_Dark2_10_Profile),
        FenixTheme(1, 3, 10, R.style.AppTheme_Dark3_10, R.style.AppTheme_Dark3_10_Swipable, R.style.AppTheme_Dark3_10_Translucent, R.style.AppTheme_Dark3_10_Profile),

        FenixTheme(0, 0, 11, R.style.AppTheme_Light0_11, R.style.AppTheme_Light0_11_Swipable, R.style.AppTheme_Light0_11_Translucent, R.style.AppTheme_Light0_11_Profile),
        FenixTheme(0, 1, 11, R.style.AppTheme_Light1_11, R.style.AppTheme_Light1_11_Swipable, R.style.AppTheme_Light1_11_Translucent, R.style.AppTheme_Light1_11_Profile),
        FenixTheme(0, 2, 11, R.style.AppTheme_Light2_11, R.style.AppTheme_Light2_11_Swipable, R.style.AppTheme_Light2_11_Translucent, R.style.AppTheme_Light2_11_Profile),
        FenixTheme(1, 0, 11, R.style.AppTheme_Dark0_11, R.style.AppTheme_Dark0_11_Swipable, R.style.AppTheme_Dark0_11_Translucent, R.style.AppTheme_Dark0_11_Profile),
        FenixTheme(1, 1, 11, R.style.AppTheme_Dark1_11, R.style.AppTheme_Dark1_11_Swipable, R.style.AppTheme_Dark1_11_Translucent, R.style.AppTheme_Dark1_11_Profile),
        FenixTheme(1, 2, 11, R.style.AppTheme_Dark2_11, R.style.AppTheme_Dark2_11_Swipable, R.style.AppTheme_Dark2_11_Translucent, R.style.AppTheme_Dark2_11_Profile),
        FenixTheme(1, 3, 11, R.style.AppTheme_Dark3_11, R.style.AppTheme_Dark3_11_Swipable, R.style.AppTheme_Dark3_11_Translucent, R.style.AppTheme_Dark3_11_Profile)
)

/**
 * Forty-eight entries, each built from exactly the same arguments and style ids as one of the Dark
 * entries in themez, with no first-argument-0 entries. Each group of four shares a third-argument
 * value from 0 to 11, with the second argument running from 0 to 3, so an entry sits at third*4 +
 * second. For example, FenixTheme(1, 2, 5) is at 5*4 + 2 = 22 here but at 40 in themez. Any change
 * to a Dark entry in themez has to be repeated here by hand, since the two lists build their
 * entries independently.
 */
val nightThemez = listOf(
        FenixTheme(1, 0, 0, R.style.AppTheme_Dark0_0, R.style.AppTheme_Dark0_0_Swipable, R.style.AppTheme_Dark0_0_Translucent, R.style.AppTheme_Dark0_0_Profile),
        FenixTheme(1, 1, 0, R.style.AppTheme_Dark1_0, R.style.AppTheme_Dark1_0_Swipable, R.style.AppTheme_Dark1_0_Translucent, R.style.AppTheme_Dark1_0_Profile),
        FenixTheme(1, 2, 0, R.style.AppTheme_Dark2_0, R.style.AppTheme_Dark2_0_Swipable, R.style.AppTheme_Dark2_0_Translucent, R.style.AppTheme_Dark2_0_Profile),
        FenixTheme(1, 3, 0, R.style.AppTheme_Dark3_0, R.style.AppTheme_Dark3_0_Swipable, R.style.AppTheme_Dark3_0_Translucent, R.style.AppTheme_Dark3_0_Profile),
        FenixTheme(1, 0, 1, R.style.AppTheme_Dark0_1, R.style.AppTheme_Dark0_1_Swipable, R.style.AppTheme_Dark0_1_Translucent, R.style.AppTheme_Dark0_1_Profile),
        FenixTheme(1, 1, 1, R.style.AppTheme_Dark1_1, R.style.AppTheme_Dark1_1_Swipable, R.style.AppTheme_Dark1_1_Translucent, R.style.AppTheme_Dark1_1_Profile),
        FenixTheme(1, 2, 1, R.style.AppTheme_Dark2_1, R.style.AppTheme_Dark2_1_Swipable, R.style.AppTheme_Dark2_1_Translucent, R.style.AppTheme_Dark2_1_Profile),
        FenixTheme(1, 3, 1, R.style.AppTheme_Dark3_1, R.style.AppTheme_Dark3_1_Swipable, R.style.AppTheme_Dark3_1_Translucent, R.style.AppTheme_Dark3_1_Profile),
        FenixTheme(1, 0, 2, R.style.AppTheme_Dark0_2, R.style.AppTheme_Dark0_2_Swipable, R.style.AppTheme_Dark0_2_Translucent, R.style.AppTheme_Dark0_2_Profile),
        FenixTheme(1, 1, 2, R.style.AppTheme_Dark1_2, R.style.AppTheme_Dark1_2_Swipable, R.style.AppTheme_Dark1_2_Translucent, R.style.AppTheme_Dark1_2_Profile),
        FenixTheme(1, 2, 2, R.style.AppTheme_Dark2_2, R.style.AppTheme_Dark2_2_Swipable, R.style.AppTheme_Dark2_2_Translucent, R.style.AppTheme_Dark2_2_Profile),
        FenixTheme(1, 3, 2, R.style.AppTheme_Dark3_2, R.style.AppTheme_Dark3_2_Swipable, R.style.AppTheme_Dark3_2_Translucent, R.style.AppTheme_Dark3_2_Profile),
        FenixTheme(1, 0, 3, R.style.AppTheme_Dark0_3, R.style.AppTheme_Dark0_3_Swipable, R.style.AppTheme_Dark0_3_Translucent, R.style.AppTheme_Dark0_3_Profile),
        FenixTheme(1, 1, 3, R.style.AppTheme_Dark1_3, R.style.AppTheme_Dark1_3_Swipable, R.style.AppTheme_Dark1_3_Translucent, R.style.AppTheme_Dark1_3_Profile),
        FenixTheme(1, 2, 3, R.style.AppTheme_Dark2_3, R.style.AppTheme_Dark2_3_Swipable, R.style.AppTheme_Dark2_3_Translucent, R.style.AppTheme_Dark2_3_Profile),
        FenixTheme(1, 3, 3, R.style.AppTheme_Dark3_3, R.style.AppTheme_Dark3_3_Swipable, R.style.AppTheme_Dark3_3_Translucent, R.style.AppTheme_Dark3_3_Profile),
        FenixTheme(1, 0, 4, R.style.AppTheme_Dark0_4, R.style.AppTheme_Dark0_4_Swipable, R.style.AppTheme_Dark0_4_Translucent, R.style.AppTheme_Dark0_4_Profile),
        FenixTheme(1, 1, 4, R.style.AppTheme_Dark1_4, R.style.AppTheme_Dark1_4_Swipable, R.style.AppTheme_Dark1_4_Translucent, R.style.AppTheme_Dark1_4_Profile),
        FenixTheme(1, 2, 4, R.style.AppTheme_Dark2_4, R.style.AppTheme_Dark2_4_Swipable, R.style.AppTheme_Dark2_4_Translucent, R.style.AppTheme_Dark2_4_Profile),
        FenixTheme(1, 3, 4, R.style.AppTheme_Dark3_4, R.style.AppTheme_Dark3_4_Swipable, R.style.AppTheme_Dark3_4_Translucent, R.style.AppTheme_Dark3_4_Profile),
        FenixTheme(1, 0, 5, R.style.AppTheme_Dark0_5, R.style.AppTheme_Dark0_5_Swipable, R.style.AppTheme_Dark0_5_Translucent, R.style.AppTheme_Dark0_5_Profile),
        FenixTheme(1, 1, 5, R.style.AppTheme_Dark1_5, R.style.AppTheme_Dark1_5_Swipable, R.style.AppTheme_Dark1_5_Translucent, R.style.AppTheme_Dark1_5_Profile),
        FenixTheme(1, 2, 5, R.style.AppTheme_Dark2_5, R.style.AppTheme_Dark2_5_Swipable, R.style.AppTheme_Dark2_5_Translucent, R.style.AppTheme_Dark2_5_Profile),
        FenixTheme(1, 3, 5, R.style.AppTheme_Dark3_5, R.style.AppTheme_Dark3_5_Swipable, R.style.AppTheme_Dark3_5_Translucent, R.style.AppTheme_Dark3_5_Profile),
        FenixTheme(1, 0, 6, R.style.AppTheme_Dark0_6, R.style.AppTheme_Dark0_6_Swipable, R.style.AppTheme_Dark0_6_Translucent, R.style.AppTheme_Dark0_6_Profile),
        FenixTheme(1, 1, 6, R.style.AppTheme_Dark1_6, R.style.AppTheme_Dark1_6_Swipable, R.style.AppTheme_Dark1_6_Translucent, R.style.AppTheme_Dark1_6_Profile),
        FenixTheme(1, 2, 6, R.style.AppTheme_Dark2_6, R.style.AppTheme_Dark2_6_Swipable, R.style.AppTheme_Dark2_6_Translucent, R.style.AppTheme_Dark2_6_Profile),
        FenixTheme(1, 3, 6, R.style.AppTheme_Dark3_6, R.style.AppTheme_Dark3_6_Swipable, R.style.AppTheme_Dark3_6_Translucent, R.style.AppTheme_Dark3_6_Profile),
        FenixTheme(1, 0, 7, R.style.AppTheme_Dark0_7, R.style.AppTheme_Dark0_7_Swipable, R.style.AppTheme_Dark0_7_Translucent, R.style.AppTheme_Dark0_7_Profile),
        FenixTheme(1, 1, 7, R.style.AppTheme_Dark1_7, R.style.AppTheme_Dark1_7_Swipable, R.style.AppTheme_Dark1_7_Translucent, R.style.AppTheme_Dark1_7_Profile),
        FenixTheme(1, 2, 7, R.style.AppTheme_Dark2_7, R.style.AppTheme_Dark2_7_Swipable, R.style.AppTheme_Dark2_7_Translucent, R.style.AppTheme_Dark2_7_Profile),
        FenixTheme(1, 3, 7, R.style.AppTheme_Dark3_7, R.style.AppTheme_Dark3_7_Swipable, R.style.AppTheme_Dark3_7_Translucent, R.style.AppTheme_Dark3_7_Profile),
        FenixTheme(1, 0, 8, R.style.AppTheme_Dark0_8, R.style.AppTheme_Dark0_8_Swipable, R.style.AppTheme_Dark0_8_Translucent, R.style.AppTheme_Dark0_8_Profile),
        FenixTheme(1, 1, 8, R.style.AppTheme_Dark1_8, R.style.AppTheme_Dark1_8_Swipable, R.style.AppTheme_Dark1_8_Translucent, R.style.AppTheme_Dark1_8_Profile),
        FenixTheme(1, 2, 8, R.style.AppTheme_Dark2_8, R.style.AppTheme_Dark2_8_Swipable, R.style.AppTheme_Dark2_8_Translucent, R.style.AppTheme_Dark2_8_Profile),
        FenixTheme(1, 3, 8, R.style.AppTheme_Dark3_8, R.style.AppTheme_Dark3_8_Swipable, R.style.AppTheme_Dark3_8_Translucent, R.style.AppTheme_Dark3_8_Profile),
        FenixTheme(1, 0, 9, R.style.AppTheme_Dark0_9, R.style.AppTheme_Dark0_9_Swipable, R.style.AppTheme_Dark0_9_Translucent, R.style.AppTheme_Dark0_9_Profile),
        FenixTheme(1, 1, 9, R.style.AppTheme_Dark1_9, R.style.AppTheme_Dark1_9_Swipable, R.style.AppTheme_Dark1_9_Translucent, R.style.AppTheme_Dark1_9_Profile),
        FenixTheme(1, 2, 9, R.style.AppTheme_Dark2_9, R.style.AppTheme_Dark2_9_Swipable, R.style.AppTheme_Dark2_9_Translucent, R.style.AppTheme_Dark2_9_Profile),
        FenixTheme(1, 3, 9, R.style.AppTheme_Dark3_9, R.style.AppTheme_Dark3_9_Swipable, R.style.AppTheme_Dark3_9_Translucent, R.style.AppTheme_Dark3_9_Profile),
        FenixTheme(1, 0, 10, R.style.AppTheme_Dark0_10, R.style.AppTheme_Dark0_10_Swipable, R.style.AppTheme_Dark0_10_Translucent, R.style.AppTheme_Dark0_10_Profile),
        FenixTheme(1, 1, 10, R.style.AppTheme_Dark1_10, R.style.AppTheme_Dark1_10_Swipable, R.style.AppTheme_Dark1_10_Translucent, R.style.AppTheme_Dark1_10_Profile),
        FenixTheme(1, 2, 10, R.style.AppTheme_Dark2_10, R.style.AppTheme_Dark2_10_Swipable, R.style.AppTheme_Dark2_10_Translucent, R.style.AppTheme_Dark2_10_Profile),
        FenixTheme(1, 3, 10, R.style.AppTheme_Dark3_10, R.style.AppTheme_Dark3_10_Swipable, R.style.AppTheme_Dark3_10_Translucent, R.style.AppTheme_Dark3_10_Profile),
        FenixTheme(1, 0, 11, R.style.AppTheme_Dark0_11, R.style.AppTheme_Dark0_11_Swipable, R.style.AppTheme_Dark0_11_Translucent, R.style.AppTheme_Dark0_11_Profile),
        FenixTheme(1, 1, 11, R.style.AppTheme_Dark1_11, R.style.AppTheme_Dark1_11_Swipable, R.style.AppTheme_Dark1_11_Translucent, R.style.AppTheme_Dark1_11_Profile),
        FenixTheme(1, 2, 11, R.style.AppTheme_Dark2_11, R.style.AppTheme_Dark2_11_Swipable, R.style.AppTheme_Dark2_11_Translucent, R.style.AppTheme_Dark2_11_Profile),
        FenixTheme(1, 3, 11, R.style.AppTheme_Dark3_11, R.style.AppTheme_Dark3_11_Swipable, R.style.AppTheme_Dark3_11_Translucent, R.style.AppTheme_Dark3_11_Profile)
)
