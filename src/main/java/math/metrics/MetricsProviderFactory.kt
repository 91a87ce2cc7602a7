package math.metrics

import app.math.render.LatexFontFamilies

object MetricsProviderFactory {
    /**
     * Creates a metrics provider from loaded font data.
     */
    fun createProvider(fonts: LatexFontFamilies): MetricsProvider {
        // Returns a new MetricsProviderImpl on every call; nothing is cached or shared.
        return MetricsProviderImpl(fonts)
    }
}
