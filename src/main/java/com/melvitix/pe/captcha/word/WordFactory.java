package com.melvitix.pe.captcha.word;

/**
 * Generates the words used to construct the Captcha
 */
public interface WordFactory
{
    /**
     * The contract leaves word length, characters and null returns to implementations.
     */
    public String getNextWord();
}
