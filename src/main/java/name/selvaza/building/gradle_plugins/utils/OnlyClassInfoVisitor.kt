/*
 * Wraps an ASM class visitor so that the delegate still gets class-level events but never sees any
 * field or method.
 */
package name.selvaza.building.gradle_plugins.utils

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor

class OnlyClassInfoVisitor(cv: ClassVisitor?) : ClassVisitor(ASM_API, cv) {

    override fun visitField(access: Int, name: String?, fieldDesc: String?, signature: String?, value: Any?): FieldVisitor? {
        return null
    }

    /**
     * Returning null without calling super drops each method, body included, so it is never passed
     * to the delegate.
     */
    override fun visitMethod(access: Int, name: String?, methodDesc: String?, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        return null
    }

}
