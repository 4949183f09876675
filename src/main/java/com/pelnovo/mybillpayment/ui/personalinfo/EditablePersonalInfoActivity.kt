/*
 * Shows the signed-in user's profile read-only, lets the user switch into edit mode from the
 * toolbar, and submits an edited full name and email. onCreate gathers the input fields, registers
 * with Session and loads the user through Services.repository. The load callback fills the fields,
 * locks them and attaches text watchers. The watchers feed edits into the validating fullname and
 * email properties, which decide through canProceed whether saving is allowed. Saving sends a map
 * built from phoneNumber, the cached pin and both properties, then returns the screen to read-only
 * mode.
 */
package com.pelnovo.mybillpayment.ui.personalinfo

import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.PatternsCompat
import com.google.android.material.button.MaterialButton
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.Services
import com.pelnovo.mybillpayment.data.localSources.Session
import com.pelnovo.mybillpayment.data.repository.ApiDefaultCallback
import com.pelnovo.mybillpayment.data.repository.ApiGetUserCallback
import com.pelnovo.mybillpayment.model.User
import com.pelnovo.mybillpayment.util.kotlin.extensions.hideLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.isLoadingScreenDisplayed
import com.pelnovo.mybillpayment.util.kotlin.extensions.makeStatusBarTransparent
import com.pelnovo.mybillpayment.util.kotlin.extensions.showInvalidSessionDialog
import com.pelnovo.mybillpayment.util.kotlin.extensions.showLoadingScreen
import com.pelnovo.mybillpayment.util.kotlin.extensions.toolbarSetup

class EditablePersonalInfoActivity : AppCompatActivity(), Session.SessionListener,
    TextView.OnEditorActionListener {

    /**
     * Set only by enableViewsForEditing and disableViewsForEditing; onPrepareOptionsMenu reads it
     * to pick which toolbar item is visible.
     */
    private var isEditing: Boolean = false
    /**
     * Holds the first menu created, so onOptionsItemSelected can call onPrepareOptionsMenu
     * directly with it.
     */
    private var toolbarMenu: Menu? = null
    private val LOG_TAG = "EditablePersonalInfoActivity"

    private val inputFields: ArrayList<EditText> = arrayListOf()
    private val pattern = PatternsCompat.EMAIL_ADDRESS

    private var initialFullname: String = ""
    private var initialEmail: String = ""
    /**
     * Raw number from the server, unformatted, sent as the username when saving.
     */
    private var phoneNumber: String = ""

    /**
     * Null or blank input is stored as null, which keeps the save button disabled through
     * canProceed; any other input is stored trimmed.
     */
    var fullname: String? = null
        set(value) {
            field = if (value != null && value.isNotBlank()) {
                value.trim()
            } else null
        }

    var email: String? = null
        set(value) {
            val trimmedEmail = value?.trim()
            field = if (trimmedEmail != null && pattern.matcher(trimmedEmail).matches())
                trimmedEmail
            else null
        }

    /**
     * Removes the listener added in onCreate, so Session holds no reference to a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        Session.instance.removeListener(this)
    }

    override fun onSessionInvalidated() {
        this.showInvalidSessionDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_editable_personal_info)
        toolbarSetup()
        Session.instance.addListener(this)
        // disableViewsForEditing walks this list, so it must be filled before getUserInfo's
        // callback can run.
        inputFields.addAll(listOf(
            findViewById(R.id.fullnameEditText),
            findViewById(R.id.nameEditText),
            findViewById(R.id.phoneNumberEditText),
            findViewById(R.id.emailEditText)
        ))
        getUserInfo()
        findViewById<MaterialButton>(R.id.saveEditingButton).setOnClickListener { saveChanges() }
        // Both editable fields route keyboard actions to onEditorAction.
        findViewById<EditText>(R.id.emailEditText).setOnEditorActionListener(this)
        findViewById<EditText>(R.id.fullnameEditText).setOnEditorActionListener(this)
    }

    private fun getUserInfo() {
        this.showLoadingScreen()
        Services.repository.getUserAccountInfo(object : ApiGetUserCallback {
            override fun onSuccess(user: User) {
                this@EditablePersonalInfoActivity.hideLoadingScreen()
                // Goes through the validating setter, so an email from the server that fails the
                // pattern leaves email null until the user edits it.
                email = user.email
                phoneNumber = user.number
                initialEmail = user.email
                findViewById<EditText>(R.id.nameEditText).setText(user.name)
                initialFullname = user.fullname
                // An empty full name shows "-" and stores the sentinel "empty". Because "empty" is
                // not blank, the setter keeps it and canProceed treats it as a valid name.
                // enableViewsForEditing checks for this sentinel to clear the field and unlock it.
                if (user.fullname.isNotEmpty()) {
                    fullname = user.fullname
                    findViewById<EditText>(R.id.fullnameEditText).also { editText ->
                        editText.setText(user.fullname)
                    }
                } else {   // In case of empty fullname
                    findViewById<EditText>(R.id.fullnameEditText).setText("-")
                    fullname = "empty"
                }
                findViewById<EditText>(R.id.emailEditText).setText(user.email)
                findViewById<EditText>(R.id.phoneNumberEditText).setText(formatNumber(user.number))
                // Fields are locked and watchers attached only after the setText calls, so the
                // initial fill does not trigger onTextChanged.
                disableViewsForEditing()
                findViewById<EditText>(R.id.fullnameEditText).also { editText ->
                    editText.addTextChangedListener(TextWatcher(editText.id))
                }
                findViewById<EditText>(R.id.nameEditText).also { editText ->
                    editText.addTextChangedListener(TextWatcher(editText.id))
                }
                findViewById<EditText>(R.id.emailEditText).also { editText ->
                    editText.addTextChangedListener(TextWatcher(editText.id))
                }
            }

            // On failure the fields stay locked and no watchers are attached.
            override fun onFail() {
                this@EditablePersonalInfoActivity.hideLoadingScreen()
                disableViewsForEditing()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit_info -> {
                enableViewsForEditing()
                // Hides the edit item and shows the placeholder right away, without waiting for
                // invalidateOptionsMenu.
                onPrepareOptionsMenu(toolbarMenu)
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The edit item is visible only outside edit mode, and the placeholder only inside it.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu!!.findItem(R.id.action_edit_info).apply {
            isVisible = !isEditing
        }
        menu.findItem(R.id.action_empty_placeholder).apply {
            isVisible = isEditing
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_edit_personal_info, menu)
        if (toolbarMenu == null) toolbarMenu = menu
        return true
    }

    /**
     * Back is ignored while the loading screen is up, so a pending load or save request cannot be
     * left by pressing back.
     */
    override fun onBackPressed() {
        if (!isLoadingScreenDisplayed()) super.onBackPressed()
    }

    /**
     * Strips a leading "673" or "60" for display; for example "60123456789" gives "123456789". Any
     * other prefix shows an empty field, while phoneNumber keeps the full value.
     */
    private fun formatNumber(number: String): String {
        return when {
            number.startsWith("673") -> number.substring(3)
            number.startsWith("60") -> number.substring(2)
            else -> ""
        }
    }

    /**
     * Only the email field is unlocked here; the full name is unlocked only when it holds the
     * sentinel, and name and phone stay locked. The save button is shown but disabled until a
     * watcher event calls updateViews.
     */
    private fun enableViewsForEditing() {
        isEditing = true
        findViewById<MaterialButton>(R.id.saveEditingButton).also {
            it.visibility = View.VISIBLE
        }
        findViewById<EditText>(R.id.emailEditText).also {
            it.isEnabled = true
            it.isCursorVisible = true
            it.setTextColor(ContextCompat.getColor(this, R.color.colorGrayText727272))
        }
        findViewById<MaterialButton>(R.id.saveEditingButton).also {
            it.isEnabled = false
        }
        findViewById<TextView>(R.id.personalInfoTitle).also {
            it.text = getString(R.string.edit_personal_information)
        }
        if (fullname == "empty") {  //In case of empty fullname
            findViewById<EditText>(R.id.fullnameEditText).also {
                it.setText("")
                it.isEnabled = true
                it.isCursorVisible = true
                it.setTextColor(ContextCompat.getColor(this, R.color.colorGrayText727272))
            }
        }
    }

    /**
     * Locks every field in inputFields and restores the read-only title. The grey colour is
     * reapplied to the full name and email fields on each pass of the loop.
     */
    private fun disableViewsForEditing() {
        isEditing = false
        findViewById<MaterialButton>(R.id.saveEditingButton).also {
            it.visibility = View.GONE
        }
        for (item in inputFields) {
            item.also {
                it.isEnabled = false
                it.isCursorVisible = false
                findViewById<EditText>(R.id.fullnameEditText).also { editText ->
                    editText.setTextColor(ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4))
                }
                findViewById<EditText>(R.id.emailEditText).also { editText ->
                    editText.setTextColor(ContextCompat.getColor(this, R.color.colorGrayTextc4c4c4))
                }
            }
        }
        findViewById<TextView>(R.id.personalInfoTitle).also {
            it.text = getString(R.string.personal_information)
        }
    }

    /**
     * The non-null assertions on fullname and email depend on saveChanges being reached only while
     * the save button is enabled, which happens only when canProceed returned true.
     */
    private fun saveChanges() {
        this.showLoadingScreen()
        val params = HashMap<String, String>()
        params["command"] = "MOBILE_EDITPROFILEPLUS"
        params["username"] = phoneNumber
        // Uses the pin of the user cached in Session.
        params["pin"] = Session.instance.cachedUser!!.pin
        params["fullname"] = fullname!!
        params["email"] = email!!

        Services.repository.editUserAccountInfo(params, object : ApiDefaultCallback {
            override fun onSuccess() {
                this@EditablePersonalInfoActivity.hideLoadingScreen()
                // On success the screen returns to read-only mode, and invalidateOptionsMenu
                // brings back the edit item.
                disableViewsForEditing()
                invalidateOptionsMenu()
            }

            // On failure the screen stays in edit mode, keeping what the user typed so they can
            // retry.
            override fun onFail() {
                this@EditablePersonalInfoActivity.hideLoadingScreen()
            }
        })
    }

    private fun updateViews() {
        findViewById<MaterialButton>(R.id.saveEditingButton).also {
            it.isEnabled = canProceed()
        }
    }

    private fun canProceed(): Boolean {
        return fullname != null && email != null
    }

    /**
     * Dispatches on the id of the view it was created for. The nameEditText watcher matches
     * neither branch but still refreshes the save button.
     */
    private inner class TextWatcher(val viewId: Int) : android.text.TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            when (viewId) {
                findViewById<EditText>(R.id.emailEditText).id -> email = s.toString()
                findViewById<EditText>(R.id.fullnameEditText).id -> fullname = s.toString()
            }
            updateViews()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Done from the keyboard saves only if the save button is enabled. Returning false lets the
     * default IME handling run as well.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (findViewById<MaterialButton>(R.id.saveEditingButton).isEnabled) saveChanges()
        }
        return false
    }
}
