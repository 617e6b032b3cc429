package org.galdemex.mesh

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.galdemex.mesh.databinding.ActivityMainBinding
import org.galdemex.mesh.databinding.ActivityMeshBinding
import org.galdemex.mesh.databinding.ActivityTransferBinding
import org.galdemex.mesh.databinding.ActivityWebBinding
import org.galdemex.mesh.databinding.ItemMessageBinding
import org.galdemex.mesh.databinding.ItemSiteBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /** Cada binding busca sus vistas por id y tipo: una que falte o no encaje lanza. */
    @Test fun everyLayoutInflatesThroughItsBinding() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Galdemex)
        val inf = LayoutInflater.from(ctx)
        assertNotNull(ActivityMainBinding.inflate(inf).statusPill)
        assertNotNull(ActivityMeshBinding.inflate(inf).mesh)
        assertNotNull(ActivityWebBinding.inflate(inf).editCategory)
        assertNotNull(ActivityTransferBinding.inflate(inf).progress)
        assertNotNull(ItemMessageBinding.inflate(inf).bubble)
        assertNotNull(ItemSiteBinding.inflate(inf).siteTitle)
    }
}
