package com.melvidex.bilinovel.User

import com.yalantis.ucrop.UCropActivity

/**
 * Avatar crop step launched by UserFragment with uCrop's intent extras; uCrop's screen under the
 * app's own theme (Theme.BiliNovel.AvatarCrop, set in the manifest).
 */
class AvatarCropActivity : UCropActivity()
