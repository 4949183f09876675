/*
 * Checks the home tab's tile grid, advert and favourites against the server's data under
 * Robolectric. Tiles are tapped with tapRow; a tap either starts TopUpActivity for a result with a
 * TopUpType extra, or first shows a chooser dialog whose rows each start it. openedTopUp removes
 * the started activity as it checks the target and request code and returns the type, so every tap
 * is judged on a fresh start. One test restarts the server with some seed lines dropped, to show
 * that products it no longer offers and the advert are hidden.
 */
package com.pelnovo.mybillpayment.home

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.StandInServer
import com.pelnovo.mybillpayment.openHome
import com.pelnovo.mybillpayment.ui.gridview.MyAdapter
import com.pelnovo.mybillpayment.ui.home.HomeActivity
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity.TopUpType
import com.pelnovo.mybillpayment.visibleTexts
import com.pelnovo.mybillpayment.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    @get:Rule val standIn = StandInServer()

    private fun HomeActivity.tiles() = findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Labels come from the adapter's list rather than the views, so tiles off screen count too;
     * line breaks become spaces so whole names compare.
     */
    private fun HomeActivity.tileLabels() = (tiles().adapter as MyAdapter).itemList.map { it.description.replace("\n", " ") }

    /** The top-up type of the screen the home screen opened for result 345. */
    private fun HomeActivity.openedTopUp(): TopUpType? {
        // Removes the start it reads, so the next tap is checked on its own.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(TopUpActivity::class.java.name, started.intent.component!!.className)
        assertEquals(TopUpActivity.TOPUP_OPERATION_REQUEST_CODE, started.requestCode)
        // A missing type comes back as null, so the caller's assertion shows it.
        return started.intent.getSerializableExtra(TopUpActivity.EXTRA_TOP_UP_TYPE) as TopUpType?
    }

    /**
     * The latest dialog Robolectric saw shown, which is the chooser the last tap opened.
     */
    private fun chooser(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Keeps only the ids whose row is visible, in the order given, so a hidden row drops out of
     * the list.
     */
    private fun Dialog.rows(vararg ids: Int) = ids.filter { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun tilesOpenTopUpWithTheirTypeOrAChooserFirst() {
        val home = openHome()
        assertEquals(listOf("EASI Top-Up", "Progresif Products", "Imagine", "Gift Cards", "Charities", "POWERInstant Prepaid Electricity", "DES Postpaid"), home.tileLabels())

        // These four tiles open top-up directly with their type.
        mapOf(0 to TopUpType.EASI, 4 to TopUpType.CHARITY, 5 to TopUpType.ELECTRIC, 6 to TopUpType.DES).forEach { (tile, type) ->
            home.tiles().tapRow(tile)
            assertEquals(type, home.openedTopUp())
        }
        listOf(
            Triple(1, R.id.lyprogresifzoom, TopUpType.PROGRESIFZOOM),
            Triple(2, R.id.lywifiprepaid, TopUpType.IMAGINEWIFIPREPAID),
            Triple(3, R.id.lyxbox, TopUpType.XBOX)
        ).forEach { (tile, row, type) ->
            home.tiles().tapRow(tile)
            // These tiles start nothing at first; the chosen row decides the type, and the chooser
            // closes once a row is picked.
            assertNull(shadowOf(home).nextStartedActivityForResult)
            chooser().findViewById<View>(row).performClick()
            assertEquals(type, home.openedTopUp())
            assertFalse(chooser().isShowing)
        }
    }

    @Test
    fun whatTheServerDoesNotOfferIsHidden() {
        // Every seed line that starts with one of these prefixes is left out, taking away the
        // advert and several products.
        standIn.restartWithout("advert|", "product|Progresif ZOOM!", "product|imagine", "product|Blizzard", "product|Xbox", "product|DES", "account|6737123456|DES")
        val home = openHome()
        // The Imagine and DES Postpaid tiles are gone, and the rest keep their order.
        assertEquals(listOf("EASI Top-Up", "Progresif Products", "Gift Cards", "Charities", "POWERInstant Prepaid Electricity"), home.tileLabels())
        waitUntil("advert hidden") { home.findViewById<View>(R.id.advertImage).visibility == View.GONE }

        home.tiles().tapRow(1)
        // In the Progresif chooser only the ZOOM row is hidden.
        assertEquals(listOf(R.id.lyprogresiftopup, R.id.lyprogresifpostpaid),
            chooser().rows(R.id.lyprogresiftopup, R.id.lyprogresifzoom, R.id.lyprogresifpostpaid))
        // Dismissed before the next tap opens its own chooser.
        chooser().dismiss()
        home.tiles().tapRow(2)
        // In the gift card chooser the Blizzard and Xbox rows are hidden.
        assertEquals(listOf(R.id.lygoogleplaycard, R.id.lyitunesgiftcard, R.id.lyminecraft, R.id.lywow),
            chooser().rows(R.id.lygoogleplaycard, R.id.lyitunesgiftcard, R.id.lyblizzard, R.id.lyminecraft, R.id.lyxbox, R.id.lywow))
    }

    @Test
    fun advertShowsTheServersImage() {
        val advert = openHome().findViewById<ImageView>(R.id.advertImage)
        // The image is loaded after the screen opens, so the test waits for it.
        waitUntil("advert image") { advert.drawable != null }
        assertEquals(View.VISIBLE, advert.visibility)
    }

    @Test
    fun favouritesShowAndOpenTopUpPrefilled() {
        val home = openHome()
        val favs = home.findViewById<RecyclerView>(R.id.favsRecycler)
        // The favourites arrive from the server after the screen opens.
        waitUntil("favourites") { favs.childCount == 2 }
        // Each favourite shows its number and then its description.
        assertEquals(listOf("04123456789", "Home", "6737111222", "My phone"), visibleTexts(favs))

        favs.getChildAt(1).performClick()
        // The second favourite opens top-up with its type and with its name, number and
        // description passed as string extras.
        val topUp = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(TopUpType.EASI, topUp.getSerializableExtra(TopUpActivity.EXTRA_TOP_UP_TYPE))
        assertEquals(listOf("fromfavourite", "EASI Top-Up", "6737111222", "My phone"),
            listOf("flag", "getfavname", "getfavnumber", "getfavdesc").map { topUp.getStringExtra(it) })
    }
}
