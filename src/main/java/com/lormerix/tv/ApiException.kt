/*
 * An exception that carries a numeric status code beside its message.
 */
package com.lormerix.tv

class ApiException(val statusCode: Int, message: String) : Exception(message)
