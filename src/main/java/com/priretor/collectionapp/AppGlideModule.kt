/*
 * Registers the app's module so Glide's annotation processor generates its API.
 */
package com.priretor.collectionapp

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
