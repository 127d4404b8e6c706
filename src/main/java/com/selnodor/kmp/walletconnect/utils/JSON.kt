package com.selnodor.kmp.walletconnect.utils

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json

/** Wallets send extra fields (networkId, rpcUrl); params carry no type discriminator. */
@OptIn(ExperimentalSerializationApi::class)
internal val JSON = Json {
    ignoreUnknownKeys = true
    classDiscriminatorMode = ClassDiscriminatorMode.NONE
}
