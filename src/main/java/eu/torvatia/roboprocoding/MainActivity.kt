package eu.torvatia.roboprocoding

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered after super.onCreate, so the bridge already exists.
        registerPlugin(FilePlugin::class.java)
    }
}
