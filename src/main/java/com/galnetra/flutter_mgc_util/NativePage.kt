package com.galnetra.flutter_mgc_util

import android.content.Context

class NativePage{

     companion object {
        /**
         * Maps a page name to the callback that opens it; registering the same name again replaces
         * the earlier callback.
         */
        var nativePageMap = HashMap<String, ((context: Context, arguments: HashMap<String, Any?>?) -> Unit) >()

         fun registerNativePage(pageName: String, active: (context: Context, arguments: HashMap<String, Any?>?) -> Unit) {
             nativePageMap[pageName] = active
         }

     }
}
