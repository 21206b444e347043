/*
 * Subclasses FileProvider unchanged so it can be declared as its own provider.
 */
package com.lormerix.tv

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
