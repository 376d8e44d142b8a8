/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.talnelix.fileprovider;

import androidx.core.content.FileProvider;

public class FileProviderEmbed extends FileProvider {

}
