/*
 * Walks every nested class of R by reflection. It checks that each id field resolves to a resource
 * whose entry name and type match the field and class, and that the total count matches a fixed
 * number.
 */
package com.torbenix

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RTest {
    /** Every id R.java gives resolves to a packaged resource of that name and type. */
    @Test fun everyRFieldResolvesToItsResource() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                // Dots in a resource entry name become underscores before comparing with the field
                // name.
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                checked++
            }
        }
        // The count pins the resource set: adding or removing any resource fails here until this
        // number changes.
        assertEquals(205, checked)
    }
}
