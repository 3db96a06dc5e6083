package eu.torvatia.roboprocoding

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before onStart, which builds the bridge with its plugins.
        registerPlugin(FilePlugin::class.java)
    }
}
