/*
 * An empty FileProvider subclass; all its behaviour is inherited from androidx FileProvider.
 */
package com.alvarex.shareflutter

import androidx.core.content.FileProvider

class SharedFileProvider : FileProvider() {

}
