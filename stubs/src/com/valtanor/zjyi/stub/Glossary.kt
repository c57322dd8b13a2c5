/*
 * Stub server: a STAND-IN for zh<->fr translation. A small glossary of whole phrases; a text is
 * looked up with case, spaces and punctuation ignored. Anything it does not list is not translated.
 */
package com.valtanor.zjyi.stub

class Entry(val zh: String, val fr: String, val pinyin: String)

val GLOSSARY = listOf(
    Entry("你好", "Bonjour", "nǐ hǎo"),
    Entry("谢谢", "Merci", "xiè xie"),
    Entry("再见", "Au revoir", "zài jiàn"),
    Entry("多少钱？", "Combien ça coûte ?", "duō shǎo qián"),
    Entry("太贵了", "C'est trop cher", "tài guì le"),
    Entry("我要这个", "Je veux celui-ci", "wǒ yào zhè ge"),
    Entry("今天天气很好", "Il fait beau aujourd'hui", "jīn tiān tiān qì hěn hǎo"),
    Entry("洗手间在哪里？", "Où sont les toilettes ?", "xǐ shǒu jiān zài nǎ lǐ"),
    Entry("欢迎光临", "Bienvenue", "huān yíng guāng lín"),
    Entry("我们明天见", "À demain", "wǒ men míng tiān jiàn"),
)

private fun key(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

fun lookup(text: String, lang: String): Entry? =
    key(text).takeIf { it.isNotEmpty() }?.let { k -> GLOSSARY.firstOrNull { key(if (lang == "zh") it.zh else it.fr) == k } }

/** Translation and note (pinyin), or null when the glossary does not know the phrase. */
fun translate(text: String, from: String, to: String): Pair<String, String>? {
    if (from == to || from !in setOf("zh", "fr") || to !in setOf("zh", "fr")) return null
    val e = lookup(text, from) ?: return null
    return (if (to == "fr") e.fr else e.zh) to e.pinyin
}
