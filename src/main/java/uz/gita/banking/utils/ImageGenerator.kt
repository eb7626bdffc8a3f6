/*
 * Draws placeholder PNG images entirely with Java2D: provider logos, bank card faces and a default
 * avatar. Each public function builds a cache key, picks colours from a palette (or fixed fallback
 * colours), and calls a private renderer on a miss. The renderer paints onto an ARGB BufferedImage
 * with smooth() hints, disposes the Graphics2D and encodes the result with toPng. The shared cache
 * holds the finished bytes, so repeated calls return the same array without redrawing.
 */
package uz.gita.banking.utils

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.imageio.ImageIO

/**
 * Placeholder rasmlarni ishlab-chiquvchi obyekt.
 *
 * Tashqi API hech qaysiga murojaat qilmay, PROGRAMMATIK ravishda:
 *  - provayder logolari
 *  - karta dizaynlari (UzCard, Humo, Visa, MasterCard)
 *  - default foydalanuvchi avatari
 * - PNG formatida yaratadi va xotirada keshda saqlaydi.
 *
 * Headless muhitida ishlashi uchun `java.awt.headless=true` qo'yiladi.
 */
object ImageGenerator {

    init {
        // Runs once, on first access to the object, so it is set before any renderer here creates
        // graphics.
        System.setProperty("java.awt.headless", "true")
    }

    // ── Provider palitrasi: (bg, fg) har xil operatorlarga ranglar xaritasi
    private val PROVIDER_PALETTE: Map<String, Pair<Color, Color>> = mapOf(
        "beeline"        to (Color(0xFF, 0xCC, 0x00) to Color(0x1A, 0x1A, 0x1A)),
        "ucell"          to (Color(0xE8, 0x4A, 0x00) to Color(0xFF, 0xFF, 0xFF)),
        "ums"            to (Color(0x00, 0x6E, 0xD6) to Color(0xFF, 0xFF, 0xFF)),
        "uztelecom"      to (Color(0x00, 0x56, 0xA2) to Color(0xFF, 0xFF, 0xFF)),
        "sarkor-telecom" to (Color(0x1E, 0x8B, 0x1E) to Color(0xFF, 0xFF, 0xFF)),
        "gaskomat"       to (Color(0x22, 0x33, 0x77) to Color(0xFF, 0xC0, 0x00)),
        "electricity"    to (Color(0xFF, 0xA5, 0x00) to Color(0x1A, 0x1A, 0x1A)),
        "humans"         to (Color(0x7C, 0x3A, 0xED) to Color(0xFF, 0xFF, 0xFF)),
    )

    // ── Karta palitrasi
    private val CARD_PALETTE: Map<String, Pair<Color, Color>> = mapOf(
        "uzcard"     to (Color(0x00, 0x43, 0xA4) to Color(0x00, 0x87, 0xD7)),
        "humo"       to (Color(0x5C, 0x1E, 0xA8) to Color(0x9B, 0x59, 0xB6)),
        "visa"       to (Color(0x13, 0x1F, 0x6B) to Color(0x1A, 0x4B, 0xA0)),
        "mastercard" to (Color(0xA5, 0x0B, 0x1C) to Color(0xE5, 0x7C, 0x00)),
    )

    /**
     * Keys are a kind prefix plus the raw argument, not the normalised key, so "Beeline" and
     * "beeline" are stored separately with identical bytes. Entries are never removed. Under
     * concurrent first calls getOrPut may render twice, but only one value is kept.
     */
    private val cache = ConcurrentHashMap<String, ByteArray>()

    // ── Provider logo (256x256 PNG) ────────────────────────────────────────
    fun providerLogo(name: String): ByteArray = cache.getOrPut("logo_$name") {
        // Normalises for palette lookup, for example "Sarkor Telecom" and "sarkor_telecom" both
        // become "sarkor-telecom".
        val key = name.lowercase().replace(" ", "-").replace("_", "-")
        // Any name not in the palette gets a blue background with white text.
        val (bg, fg) = PROVIDER_PALETTE[key] ?: (Color(0x34, 0x98, 0xDB) to Color.WHITE)
        // Abbreviation uses the original name, where underscores do not split words: "Sarkor
        // Telecom" gives "ST", but "sarkor_telecom" gives "SA".
        val abbr = abbreviate(name)
        renderLogo(bg, fg, abbr)
    }

    // ── Karta dizayni (600x375 PNG) ───────────────────────────────────────
    fun cardImage(type: String): ByteArray = cache.getOrPut("card_$type") {
        // Only lowercasing is applied here, with no space or underscore mapping. The label is the
        // uppercased argument, so "Visa" becomes "VISA".
        val (from, to) = CARD_PALETTE[type.lowercase()] ?: (Color(0x2C, 0x3E, 0x50) to Color(0x34, 0x49, 0x5E))
        renderCard(from, to, type.uppercase())
    }

    // ── Default avatar (256x256 PNG) ──────────────────────────────────────
    fun defaultAvatar(): ByteArray = cache.getOrPut("avatar_default") { renderAvatar() }

    // ─── Internal renderers ─────────────────────────────────────────────────

    private fun renderLogo(bg: Color, fg: Color, text: String): ByteArray {
        val size = 256
        // ARGB keeps the pixels outside the rounded shapes transparent, and that alpha survives
        // the PNG encoding.
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics().apply { setRenderingHints(smooth()) }

        val arc = 64.0
        val rect = RoundRectangle2D.Double(0.0, 0.0, size.toDouble(), size.toDouble(), arc, arc)
        // The gradient runs diagonally from a lighter top-left to a darker bottom-right shade of
        // the same colour.
        g.paint = GradientPaint(0f, 0f, bg.brighter(), size.toFloat(), size.toFloat(), bg.darker())
        g.fill(rect)

        // A faint white outline is drawn 12 px inside the edge, giving a 232x232 box with a 56
        // arc.
        g.paint = Color(255, 255, 255, 30)
        val inset = 12.0
        val inner = RoundRectangle2D.Double(
            inset, inset, size - 2 * inset, size - 2 * inset, arc - 8, arc - 8
        )
        g.draw(inner)

        g.color = fg
        // abbreviate normally yields one or two characters; any other length, including an empty
        // string, falls back to 70.
        val fontSize = when (text.length) {
            1 -> 110f; 2 -> 90f; else -> 70f
        }
        g.font = Font("Dialog", Font.BOLD, fontSize.toInt())
        val fm = g.fontMetrics
        // Centres the text horizontally from the measured width in the chosen font.
        val tx = (size - fm.stringWidth(text)) / 2
        // Centres the line box vertically, then adds the ascent because drawString expects the
        // baseline y.
        val ty = (size - fm.height) / 2 + fm.ascent
        g.drawString(text, tx, ty)
        g.dispose()
        return toPng(img)
    }

    private fun renderCard(colorFrom: Color, colorTo: Color, label: String): ByteArray {
        val w = 600; val h = 375
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics().apply { setRenderingHints(smooth()) }

        val arc = 40.0
        val body = RoundRectangle2D.Double(0.0, 0.0, w.toDouble(), h.toDouble(), arc, arc)
        g.paint = GradientPaint(0f, 0f, colorFrom, w.toFloat(), h.toFloat(), colorTo)
        g.fill(body)

        // Dekorativ doiralar
        g.paint = Color(255, 255, 255, 18)
        // Both circles lie partly outside the canvas; the second starts at (440, 275) and is cut
        // off by the image bounds.
        g.fill(Ellipse2D.Double(-60.0, -60.0, 320.0, 320.0))
        g.fill(Ellipse2D.Double(w - 160.0, h - 100.0, 280.0, 280.0))

        // Chip
        drawChip(g, 48, 110)

        // Karta raqami
        g.color = Color(255, 255, 255, 200)
        g.font = Font("Monospaced", Font.PLAIN, 28)
        // The masked number is a fixed string drawn with its baseline at y = 240, below the chip,
        // which ends at y = 158.
        g.drawString("•••• •••• •••• ••••", 48, 240)

        // Karta turi
        g.color = Color.WHITE
        g.font = Font("Dialog", Font.BOLD, 36)
        val labelWidth = g.fontMetrics.stringWidth(label)
        // Right-aligns the label so it ends 40 px from the right edge, with its baseline 36 px
        // above the bottom.
        g.drawString(label, w - labelWidth - 40, h - 36)

        // "MOBILE BANKING"
        g.color = Color(255, 255, 255, 60)
        g.font = Font("Dialog", Font.PLAIN, 18)
        // Uses a fixed x of 380 rather than a measured width.
        g.drawString("MOBILE BANKING", w - 220, 40)

        g.dispose()
        return toPng(img)
    }

    /**
     * Draws a 64x48 gold chip with its top-left at (x, y). It leaves the Graphics2D paint and a
     * 1.5 stroke changed, so the caller sets its own colour afterwards.
     */
    private fun drawChip(g: Graphics2D, x: Int, y: Int) {
        val w = 64; val h = 48
        g.paint = GradientPaint(x.toFloat(), y.toFloat(), Color(0xD4, 0xAF, 0x37),
            (x + w).toFloat(), (y + h).toFloat(), Color(0xB8, 0x86, 0x0B))
        g.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble(), 10.0, 10.0))
        g.color = Color(0x8B, 0x6B, 0x00, 180)
        g.stroke = BasicStroke(1.5f)
        // Integer thirds give vertical lines at x+21 and x+42 and horizontal lines at y+16 and
        // y+32, each inset 2 px from the chip edge.
        g.drawLine(x + w / 3, y + 2, x + w / 3, y + h - 2)
        g.drawLine(x + 2 * w / 3, y + 2, x + 2 * w / 3, y + h - 2)
        g.drawLine(x + 2, y + h / 3, x + w - 2, y + h / 3)
        g.drawLine(x + 2, y + 2 * h / 3, x + w - 2, y + 2 * h / 3)
    }

    private fun renderAvatar(): ByteArray {
        val size = 256
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics().apply { setRenderingHints(smooth()) }
        g.paint = GradientPaint(0f, 0f, Color(0x60, 0x7D, 0x8B), size.toFloat(), size.toFloat(),
            Color(0x37, 0x47, 0x4F))
        g.fill(Ellipse2D.Double(0.0, 0.0, size.toDouble(), size.toDouble()))

        g.color = Color(0xB0, 0xBE, 0xC5)
        // With size 256 the head is a circle of diameter 128 at (64, 54).
        val headR = size / 4
        g.fill(Ellipse2D.Double(
            (size / 2 - headR).toDouble(), (size / 4 - 10).toDouble(),
            (headR * 2).toDouble(), (headR * 2).toDouble()
        ))
        // The body ellipse (x 25.6, y 148.48, 204.8 wide) runs past the bottom, so it is clipped
        // to the round background. The previous clip is restored afterwards.
        val savedClip = g.clip
        g.clip = Ellipse2D.Double(0.0, 0.0, size.toDouble(), size.toDouble())
        // The body reuses the head colour set above.
        g.fill(Ellipse2D.Double((size / 2 - size * 0.4), (size * 0.58), size * 0.8, size * 0.8))
        g.clip = savedClip
        g.dispose()
        return toPng(img)
    }

    // ─── Helpers ────────────────────────────────────────────────────────────
    private fun abbreviate(name: String): String {
        // Splits on runs of whitespace or on single hyphens, but not on underscores.
        val words = name.trim().split(Regex("\\s+|-"))
        return when {
            // Only the first two words count, for example "Uz Mobile Service" gives "UM".
            words.size >= 2 -> "${words[0][0]}${words[1][0]}".uppercase()
            words[0].length >= 2 -> words[0].take(2).uppercase()
            else -> words[0].take(1).uppercase()
        }
    }

    /**
     * A new hints object is built on each call and applied before any drawing in the renderers.
     */
    private fun smooth(): RenderingHints {
        val m = HashMap<RenderingHints.Key, Any>()
        m[RenderingHints.KEY_ANTIALIASING] = RenderingHints.VALUE_ANTIALIAS_ON
        m[RenderingHints.KEY_TEXT_ANTIALIASING] = RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        m[RenderingHints.KEY_RENDERING] = RenderingHints.VALUE_RENDER_QUALITY
        m[RenderingHints.KEY_INTERPOLATION] = RenderingHints.VALUE_INTERPOLATION_BICUBIC
        m[RenderingHints.KEY_COLOR_RENDERING] = RenderingHints.VALUE_COLOR_RENDER_QUALITY
        return RenderingHints(m)
    }

    private fun toPng(img: BufferedImage): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "PNG", out)
        return out.toByteArray()
    }
}
