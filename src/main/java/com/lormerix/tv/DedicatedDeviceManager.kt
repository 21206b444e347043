package com.lormerix.tv

/**
 * Removes [packageName] from the lock-task package list. The list is only rewritten when it
 * actually contained the package.
 */
fun removeOwnLockTaskPackage(
    packageName: String,
    readPackages: () -> Array<String>,
    writePackages: (Array<String>) -> Unit,
) {
    val packages = readPackages()
    if (packageName in packages) {
        // Drops every matching entry and keeps the rest in their order.
        writePackages(packages.filterNot { it == packageName }.toTypedArray())
    }
}
