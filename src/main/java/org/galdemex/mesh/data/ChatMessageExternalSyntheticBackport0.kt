package org.galdemex.mesh.data
