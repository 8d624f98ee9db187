// Stand-in for the ad SDK's slot config; only its render type is read (1 template, 2 self-rendered).
package mediation.sdk.core.ad.slot

class AdSlotConfig(private val renderType: Int) {
    fun getRenderType(): Int = renderType
}
