/*
 * Removes English stopwords from a phrase. It loads the stopword list from an asset on every call,
 * trims and collapses whitespace, splits the text into words, drops stopwords and joins the rest
 * with spaces.
 */
package com.obvotec.agylia.agylia

import android.content.Context

import java.io.IOException

object TokenLoader {

    @Throws(IOException::class)
    fun getStopwords(context: Context): ArrayList<String>{
        val stopwords = ArrayList<String>()
        context.assets.open("stopwords-en.txt").bufferedReader().use{
            it.lineSequence().forEach{
                stopwords.add(it)
            }
        }
        return stopwords
    }

    @Throws(IOException::class)
    fun removeStopWords(context: Context, input: String?): String
    {
        val processedPhrase = ArrayList<String>()
        var processedSentence = ""
        val stopwords = getStopwords(context)
        // A null input becomes an empty string, which gives an empty result.
        val sentence = input?:""
        // The following code is designed to trim the whitespaces from the given
        // sentence.

        var startPosition = 0
        var endPosition = sentence.length - 1
        var found = false


        // The loop first moves startPosition past leading characters at or below ' ', then moves
        // endPosition back. For "  go to  " it stops at 2 and 6, which gives "go to". For
        // all-whitespace input startPosition passes endPosition and the slice is empty.
        while (startPosition <= endPosition)
        {
            val isWhitespace = if (!found) sentence[startPosition] <= ' ' else sentence[endPosition] <= ' '
            if (!found)
            {
                if (!isWhitespace)
                    found = true
                else
                    startPosition += 1
            }
            else
            {
                if (!isWhitespace)
                    break
                else
                    endPosition -= 1
            }
        }

        // End of the code that trims the whitespaces
        var sentenceMinusWhitespaces =
            sentence.subSequence(startPosition, endPosition+1).toString()

        // Collapse every run of whitespace within the sentence to a single space

        sentenceMinusWhitespaces = (sentenceMinusWhitespaces.replace("\\s+".toRegex(), " "))+""


        // dropLastWhile removes the lone empty string that splitting an empty sentence gives.
        val words = arrayOf<String>(*sentenceMinusWhitespaces.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        for (j in words.indices)
        {
            processedPhrase.add(words[j])
        }
        for (j in stopwords.indices)
        {
            // remove drops only the first matching word. If "to" is a stopword, "to be or not to
            // be" keeps its second "to".
            if (processedPhrase.contains(stopwords[j]))
            {
                processedPhrase.remove(stopwords[j])
            }

        }

        // Every kept word gets a space after it, so a non-empty result ends with a space, for
        // example "go home ".
        for (j in processedPhrase.indices)
        {
            processedSentence =
                processedSentence + processedPhrase[j] + " "
        }
        return processedSentence
    }
}
