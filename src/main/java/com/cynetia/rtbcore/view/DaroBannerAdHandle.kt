/*
 * A marker type for banner handles that adds no members beyond DaroAdHandle.
 */
package com.cynetia.rtbcore.view

interface DaroBannerAdHandle : DaroAdHandle
