/*
 * Builds a 20-question vocabulary quiz from words read through Word queries. buildQuestions picks
 * the word ranges by level. addQuestions draws distinct target words and inserts each question at
 * a random position. createQuestion gives each target four distinct other words. Uniqueness is
 * tracked by word text and meaning together.
 */
package app.config;

import android.database.sqlite.SQLiteDatabase;

import app.vocab.Question;
import app.vocab.ScoreCell;
import app.vocab.Word;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class QuizBuilder {
    /**
     * Redraws at random until neither the word's text nor its meaning is in forbiddenWords, then
     * adds both so later draws that share the set skip them. The caller's set is changed, and an
     * empty list makes nextInt throw.
     */
    public static Word pickUniqueWord(Random rnd, List<Word> wordObjects,
                                      HashSet<String> forbiddenWords) {
        Word wordObject;
        while (true) {
            wordObject = wordObjects.get(rnd.nextInt(wordObjects.size()));
            if(!forbiddenWords.contains(wordObject.wordText) &&
                !forbiddenWords.contains(wordObject.meaning)){
                forbiddenWords.add(wordObject.wordText);
                forbiddenWords.add(wordObject.meaning);
                return wordObject;
            }
        }
    }

    public static List<Question> buildQuestions(SQLiteDatabase vocabulary, ScoreCell scoreCell,
                                                int rangeSize) {
        LinkedList<Question> questions = new LinkedList<>();
        // Level 1 takes all 20 questions (10 each way) from the current range; higher levels take
        // 10 from the current range and 10 from the words before it.
        if(scoreCell.level == 1){
            List<Word> list = Word.queryWords(vocabulary, scoreCell.level, scoreCell.step, rangeSize);
            addQuestions(questions, list, 10, 10);
        }
        else{
            List<Word> list = Word.queryWords(vocabulary, scoreCell.level, scoreCell.step, rangeSize);
            addQuestions(questions, list, 5, 5);
            list = Word.queryWordsBefore(vocabulary, scoreCell.level, scoreCell.step, rangeSize);
            addQuestions(questions, list, 5, 5);
        }
        return questions;
    }

    public static void addQuestions(List<Question> questions, List<Word> list,
                                    int definition_to_word_count,
                                    int word_to_definition_count) {
        Random rnd = new Random();
        // Shared by every pick in this call, so the targets are distinct within one call but may
        // repeat across the two calls made by buildQuestions.
        HashSet<String> forbiddenWords = new HashSet<>();
        Question question;

        Word w = pickUniqueWord(rnd, list, forbiddenWords);
        question = createQuestion(w, list, Question.QuestionType.DEFINITION_TO_WORD);
        // Done apart from the loop because nextInt(0) throws on an empty list; it counts toward
        // definition_to_word_count, so the loop starts at 1.
        questions.add(questions.size() == 0 ? 0 : rnd.nextInt(questions.size()), question);


        for(int i = 1;i < definition_to_word_count;i++) {
            w = pickUniqueWord(rnd, list, forbiddenWords);
            question = createQuestion(w, list, Question.QuestionType.DEFINITION_TO_WORD);
            // nextInt(size) gives 0..size-1, so with 3 questions the new one goes to index 0, 1 or
            // 2, never to the end.
            questions.add(rnd.nextInt(questions.size()), question);
        }

        for(int i = 0;i < word_to_definition_count;i++) {
            w = pickUniqueWord(rnd, list, forbiddenWords);
            question = createQuestion(w, list, Question.QuestionType.WORD_TO_DEFINITION);
            questions.add(rnd.nextInt(questions.size()), question);
        }

    }

    public static Question createQuestion(Word wordObject, List<Word> wordObjects,
                                          Question.QuestionType questionType) {
        // Seeded with the target's text and meaning so no extra word repeats the answer; the list
        // needs at least five distinct entries for the four picks to finish.
        HashSet<String> forbiddenWords = new HashSet<>();
        forbiddenWords.add(wordObject.wordText);
        forbiddenWords.add(wordObject.meaning);
        Random rnd = new Random();
        LinkedList<Word> randomWords = new LinkedList<>();
        for(int i = 0;i < 4;i++) {
            randomWords.add(pickUniqueWord(rnd, wordObjects, forbiddenWords));
        }
        return new Question(questionType, wordObject, randomWords);
    }
}
