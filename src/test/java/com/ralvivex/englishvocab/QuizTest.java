/*
 * Checks the quiz against the bundled vocabulary database: the level list, a full twenty-question
 * quiz through to its report, the report screen, the score-to-grade table, how saved scores move
 * the current cell, and how QuizBuilder picks questions. setUp loads every word and meaning into
 * pairs, in both orders, so a question and a choice can be matched whichever way round the quiz
 * asks. answer() uses that set to find and tap the right choice or a wrong one. score() writes a
 * level's score straight into the EnglishVocabScore preferences so a test can start from given
 * progress.
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.config.QuizBuilder;
import app.lesson.DatabaseHelper;
import app.vocab.Question;
import app.vocab.ScoreCell;

import com.ralvivex.englishvocab.activity.MainActivity;
import com.ralvivex.englishvocab.activity.QuizActivity;
import com.ralvivex.englishvocab.activity.QuizLevelListActivity;
import com.ralvivex.englishvocab.activity.ReportActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quiz list, a quiz from first question to report, the report screen and the quiz's rules. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** Each word with its meaning, both ways round. */
    private final Set<String> pairs = new HashSet<>();

    @Before
    public void setUp() {
        Host.start();
        Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT wordText, meaning FROM tblVocabulary", null);
        while (c.moveToNext()) {
            // A newline joins the two texts, so a string matches only when both halves match
            // whole.
            pairs.add(c.getString(0) + "\n" + c.getString(1));
            pairs.add(c.getString(1) + "\n" + c.getString(0));
        }
        c.close();
    }

    @Test
    public void quizListShowsProgressAndOpensALevelAfterTheAd() {
        // With section 2 level 1 scored, the current cell becomes section 2 level 2, which the
        // list header shows.
        score(2, 1, 90);
        MainActivity main = Host.mainMenu();
        QuizLevelListActivity list = Host.open(main, main.findViewById(R.id.main_menu_quiz));
        assertEquals("Section 2 Level 2", text(list, R.id.quiz_list_current_section) + " " + text(list, R.id.quiz_list_current_level));
        ExpandableListView sections = list.findViewById(R.id.expandable_listview);
        // Group 1 is section 2, the section holding the current level, and it starts expanded.
        assertTrue(sections.isGroupExpanded(1));
        // Rows: section 1, section 2, its level 1, its level 2.
        assertEquals("Retake", text(sections.getChildAt(2), R.id.btn));
        // A scored level offers Retake, and the current unscored one offers Begin.
        assertEquals("Begin", text(sections.getChildAt(3), R.id.btn));
        QuizActivity quiz = Host.open(list, sections.getChildAt(3).findViewById(R.id.btn));
        // Opening a level finishes the list screen.
        assertTrue(list.isFinishing());
        assertEquals("Section 2 Level 2", text(quiz, R.id.quiz_label_section) + " " + text(quiz, R.id.quiz_label_level));
    }

    @Test
    public void quizChecksAnswersReportsSavesTheScoreAndMovesOn() {
        MainActivity main = Host.mainMenu();
        QuizLevelListActivity list = Host.open(main, main.findViewById(R.id.main_menu_quiz));
        // With no scores saved, the first section is the expanded one, so child 1 is its level 1;
        // the "score-1-1" key checked later confirms this.
        QuizActivity quiz = Host.open(list, ((ViewGroup) list.findViewById(R.id.expandable_listview)).getChildAt(1).findViewById(R.id.btn));
        TextView result = quiz.findViewById(R.id.quiz_label_result);
        // One wrong answer first, then 19 right: 19 / 20 = 95 %, which grades A.
        answer(quiz, false);
        assertEquals("Incorrect", result.getText().toString());
        // The result label's colour follows the verdict, shown here for incorrect and then for
        // each correct answer.
        assertEquals(app.getColor(R.color.text_incorrect), result.getCurrentTextColor());
        for (int i = 1; i < 20; i++) {
            answer(quiz, true);
            assertEquals(app.getColor(R.color.text_correct), result.getCurrentTextColor());
        }
        assertEquals("19 1 95 % A", text(quiz, R.id.report_correct_count) + " " + text(quiz, R.id.report_incorrect_count)
                + " " + text(quiz, R.id.report_score) + " " + text(quiz, R.id.report_grade));
        assertEquals(95, app.getSharedPreferences("EnglishVocabScore", 0).getInt("score-1-1", -1));
        ReportActivity report = Host.open(quiz, quiz.findViewById(R.id.report_btn));
        assertEquals("95 %", text(level(report, 1, 1), R.id.report_level_score));
        // Next quiz moves from level 1 to level 2 within the same section.
        quiz.findViewById(R.id.next_quiz_btn).performClick();
        assertEquals("Level 2", text(quiz, R.id.quiz_label_level));
    }

    @Test
    public void nextQuizRollsOverAfterLevelTenAndIsHiddenOnTheFinalCell() {
        QuizActivity quiz = finishedQuiz(3, 10);
        quiz.findViewById(R.id.next_quiz_btn).performClick();
        // After level 10, next quiz moves to level 1 of the following section, here from 3-10 to
        // 4-1.
        assertEquals("Section 4 Level 1", text(quiz, R.id.quiz_label_section) + " " + text(quiz, R.id.quiz_label_level));
        // Section 11 level 10 is the last cell, so the next-quiz button is made invisible there.
        assertEquals(View.INVISIBLE, finishedQuiz(11, 10).findViewById(R.id.next_quiz_btn).getVisibility());
    }

    @Test
    public void reportShowsScoreAndGradeOfScoredLevelsOnly() {
        score(2, 3, 85);
        MainActivity main = Host.mainMenu();
        ReportActivity report = Host.open(main, main.findViewById(R.id.main_menu_report));
        assertEquals("85 % B", text(level(report, 2, 3), R.id.report_level_score) + " " + text(level(report, 2, 3), R.id.report_level_grade));
        // Level 4 has no saved score, so both its score and its grade show "-".
        assertEquals("- -", text(level(report, 2, 4), R.id.report_level_score) + " " + text(level(report, 2, 4), R.id.report_level_grade));
    }

    @Test
    public void scoreToGradeTable() {
        // The scores sit in pairs on either side of each grade edge: 100 gives A+, 89 and 88 give
        // B+, 87 and 82 give B, 81 and 80 give B-, and 59 and 0 give F.
        int[] scores = {100, 99, 92, 91, 90, 89, 88, 87, 82, 81, 80, 79, 78, 77, 72, 71, 70, 69, 68, 67, 62, 61, 60, 59, 0};
        String grades = "A+ A A A- A- B+ B+ B B B- B- C+ C+ C C C- C- D+ D+ D D D- D- F F";
        String actual = "";
        for (int score : scores) {
            // The trailing space is removed by trim before comparing.
            actual += ScoreCell.scoreToGrade(score) + " ";
        }
        assertEquals(grades, actual.trim());
    }

    @Test
    public void saveScoreKeepsTheBestAndAdvancesTheCurrentCell() {
        // Saving a lower score keeps the higher one: 70 then 50 leaves 70.
        ScoreCell.getCell(app, 1, 1).saveScore(app, 70);
        ScoreCell.getCell(app, 1, 1).saveScore(app, 50);
        assertEquals(70, app.getSharedPreferences("EnglishVocabScore", 0).getInt("score-1-1", -1));
        // current() joins the cell's level and step, so "1-2" is the cell after 1-1.
        assertEquals("1-2", current());
        // Saving the tenth step of level 1 advances the current cell to 2-1, even with a score of
        // 0.
        ScoreCell.getCell(app, 1, 10).saveScore(app, 0);
        assertEquals("2-1", current());
        // Saving an earlier cell does not move the current cell back.
        ScoreCell.getCell(app, 1, 5).saveScore(app, 60);
        assertEquals("2-1", current());
        // With the static grid dropped, the current cell is still 2-1, so it follows from what was
        // saved.
        ScoreCell.grid = null;
        assertEquals("2-1", current());
        ScoreCell.getCell(app, 11, 9).saveScore(app, 100);
        // 11-10 has no cell after it, so the current cell stays there.
        ScoreCell.getCell(app, 11, 10).saveScore(app, 100);
        assertEquals("11-10", current());
    }

    @Test
    public void quizBuilderAsksTwentyWordsWithFiveChoicesAndOneCorrect() {
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        for (int section : new int[] {1, 3}) {
            List<Question> questions = QuizBuilder.buildQuestions(db, ScoreCell.getCell(app, section, 1), 0);
            Set<Integer> ranks = new HashSet<>();
            int fromSection = 0;
            for (Question q : questions) {
                // Each question has five distinct choices.
                assertEquals(5, new HashSet<>(Arrays.asList(q.choices)).size());
                for (int i = 0; i < 5; i++) {
                    // Only the choice at correctIndex forms a word–meaning pair with the question.
                    assertEquals(i == q.correctIndex, pairs.contains(q.questionText + "\n" + q.choices[i]));
                }
                ranks.add(q.rank);
                // No question uses a word ranked beyond the asked section, at 20 words per
                // section.
                assertTrue(q.rank <= 20 * section);
                // Counts questions drawn from the section itself, ranks 20 × (section − 1) + 1 to
                // 20 × section; for section 3 that is 41 to 60.
                fromSection += q.rank > 20 * (section - 1) ? 1 : 0;
            }
            // 20 distinct ranks means 20 different words.
            assertEquals(20, ranks.size());
            // Section 1 has no earlier words, so all 20 come from it; section 3 takes 10 from
            // itself and the other 10 from ranks 40 and below.
            assertEquals(section == 1 ? 20 : 10, fromSection);
        }
    }

    private void score(int section, int level, int score) {
        // Writes under ScoreCell's key and commits at once, so the value is stored before a screen
        // reads it.
        app.getSharedPreferences("EnglishVocabScore", 0).edit().putInt(ScoreCell.cellKey(section, level), score).commit();
    }

    private String current() {
        ScoreCell cell = ScoreCell.getCurrentCell(app);
        return cell.level + "-" + cell.step;
    }

    /** Checks the right choice, or the one after it, then goes on. */
    private void answer(QuizActivity quiz, boolean right) {
        ViewGroup group = quiz.findViewById(R.id.quiz_answer_group);
        int correct = 0;
        // Scans the choices from the top until one pairs with the question, relying on exactly one
        // choice matching.
        while (!pairs.contains(text(quiz, R.id.quiz_question_txt) + "\n" + ((TextView) group.getChildAt(correct)).getText())) {
            correct++;
        }
        ((RadioButton) group.getChildAt(right ? correct : (correct + 1) % 5)).performClick();
        // Check shows the verdict, then next moves on; after the twentieth answer the report's
        // fields are filled.
        quiz.findViewById(R.id.check_btn).performClick();
        quiz.findViewById(R.id.next_btn).performClick();
    }

    private QuizActivity finishedQuiz(int section, int level) {
        Intent intent = new Intent(app, QuizActivity.class).putExtra("section", section).putExtra("level", level);
        // setup() brings the quiz straight to resumed for the given cell, without going through
        // the list screen.
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            answer(quiz, true);
        }
        return quiz;
    }

    private static View level(ReportActivity report, int section, int level) {
        // Section and level are 1-based, while the container's children are 0-based.
        return ((ViewGroup) report.container.getChildAt(section - 1).findViewById(R.id.report_section_levels)).getChildAt(level - 1);
    }

    private static String text(Activity activity, int id) {
        // The decor view covers the whole window, so any view of the activity can be found from
        // it.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
