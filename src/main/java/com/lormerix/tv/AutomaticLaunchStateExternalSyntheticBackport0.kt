/*
 * Declares an empty class with no members, state or behavior.
 */
package com.lormerix.tv

class AutomaticLaunchStateExternalSyntheticBackport0
