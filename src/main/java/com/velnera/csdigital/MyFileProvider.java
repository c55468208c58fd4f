/*
 * Plain FileProvider subclass; MainActivity uses its inherited getUriForFile for camera files.
 */
package com.velnera.csdigital;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
