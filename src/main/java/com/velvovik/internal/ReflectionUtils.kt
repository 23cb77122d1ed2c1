package com.velvovik.internal

object ReflectionUtils {

    /**
     * The class of that name, or null when it is not on the classpath.
     */
    fun findClass(className: String): Class<*>? {
        return try {
            // Class.forName also initializes the class it finds, running its static initializers.
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            // Only a missing class gives null; other linkage errors still propagate.
            null
        }
    }
}
