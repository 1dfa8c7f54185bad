/*
 * Builds one five-choice multiple-choice question from a word and its distractors. Depending on
 * the type, the prompt is the word's meaning and the choices are words, or the reverse. The
 * correct answer goes in a random slot, and the alternatives fill the other slots in order.
 */
package app.vocab;

import java.util.List;
import java.util.Random;

public class Question {

    public enum QuestionType {
        DEFINITION_TO_WORD,
        WORD_TO_DEFINITION
    }

    public int rank;
    public QuestionType type;
    public String questionText;
    public String[] choices;
    public int correctIndex;

    public Question(QuestionType type, Word word, List<Word> alternatives) {
        Random random = new Random();
        this.rank = word.rank;
        this.type = type;
        this.questionText = (type == QuestionType.DEFINITION_TO_WORD) ? word.meaning : word.wordText;
        // A random slot from 0 to 4 holds the right answer.
        this.correctIndex = random.nextInt(5);
        this.choices = new String[5];
        this.choices[this.correctIndex] = (type == QuestionType.DEFINITION_TO_WORD) ? word.wordText : word.meaning;
        // j skips over correctIndex. With correctIndex 2 and four alternatives, they go to slots
        // 0, 1, 3 and 4. More than four alternatives overflow the array, and fewer leave null
        // slots.
        for (int i = 0, j = 0; i < alternatives.size(); i++) {
            if (j == this.correctIndex) {
                j++;
            }
            Word alt = alternatives.get(i);
            String altText = (type == QuestionType.DEFINITION_TO_WORD) ? alt.wordText : alt.meaning;
            this.choices[j++] = altText;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(rank).append("] ");
        builder.append("(").append(type).append(") ");
        builder.append("Q: \"").append(questionText).append("\" ");
        builder.append("A: ");
        for (int i = 0; i < choices.length; i++) {
            // Marks the correct choice with "v" for debugging output.
            builder.append("(").append(i == correctIndex ? "v" : " ").append(") \"").append(choices[i]).append("\" ");
        }
        return builder.toString();
    }
}
