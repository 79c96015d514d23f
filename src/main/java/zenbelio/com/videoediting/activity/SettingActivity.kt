/*
 * Shows the settings screen by inflating its layout; no other behavior is defined here.
 */
package zenbelio.com.videoediting.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import zenbelio.com.videoediting.R

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
    }

}
