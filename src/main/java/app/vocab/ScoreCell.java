/*
 * Tracks scores on an 11-level by 10-step grid and the cell the player should play next. loadGrid
 * reads every cell once from SharedPreferences into a static grid and sets currentLevel and
 * currentStep from which cells are scored. saveScore keeps only improved scores, moves the current
 * cell forward and asks for a backup. The getters load the grid lazily, and scoreToGrade turns
 * scores into letter grades.
 */
package app.vocab;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

// keep up with the level/step of the 11X10 grid
public class ScoreCell {

    public int level, step;
    public int score;

    /**
     * Both are 1-based, matching level and step.
     */
    public static int currentLevel, currentStep;
    /**
     * Indexed [level-1][step-1]. It is loaded once per process and kept afterwards.
     */
    public static ScoreCell[][] grid;

    public static String cellKey(int level, int step) {
        return "score-" + level + "-" + step;
    }

    public String getGrade() {
        return scoreToGrade(score);
    }

    public boolean isFinalCell() {
        return level == 11 && step == 10;
    }

    public boolean isScored() {
        // A score of -1 marks a cell that has never been scored, so a first save of 0 still
        // counts.
        return score >= 0;
    }

    public ScoreCell(int level, int step, int score) {
        this.level = level;
        this.step = step;
        this.score = score;
    }

    public void saveScore(Context context, int score) {
        // only save best score
        if(this.score >= score) {
            return;
        }
        this.score = score;

        // advance to the next cell when this cell is at or past the current one
        if(!isFinalCell() && (level > currentLevel || (level == currentLevel && step >= currentStep))) {
            currentLevel = level;
            currentStep = step + 1;
            if(currentStep > 10) {
                currentStep = 1;
                currentLevel = level + 1;
            }
        }

        SharedPreferences sp = context.getSharedPreferences("EnglishVocabScore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(cellKey(level, step), score);
        editor.apply();

        BackupManager backupManager = new BackupManager(context.getApplicationContext());
        // Tells the backup service that the score preferences changed.
        backupManager.dataChanged();
    }

    public static void loadGrid(Context context) {
        if(grid != null) {
            return;
        }

        // Starting at 0 makes cell (1,1) current even with no scores.
        int lastCellScore = 0;
        grid = new ScoreCell[11][10];
        SharedPreferences sp = context.getSharedPreferences("EnglishVocabScore", Context.MODE_PRIVATE);
        for(int level = 1; level <= 11; level++) {
            for(int step = 1; step <= 10; step++) {
                int score = sp.getInt(cellKey(level, step), -1);
                ScoreCell cell = new ScoreCell(level, step, score);
                grid[level - 1][step - 1] = cell;

                // A cell becomes current whenever the cell before it is scored. For example, with
                // (1,1)=80, (1,2) unscored and (1,3)=70, current ends at (1,4).
                if(lastCellScore >= 0) {
                    currentLevel = level;
                    currentStep = step;
                }
                lastCellScore = score;
            }
        }
    }

    public static ScoreCell getCell(Context context, int level, int step) {
        loadGrid(context);
        return grid[level-1][step-1];
    }

    public static ScoreCell getCurrentCell(Context context) {
        loadGrid(context);
        // Relies on loadGrid or saveScore having set a 1-based current cell.
        return grid[currentLevel-1][currentStep-1];
    }

    public static String scoreToGrade(int score) {
        // The thresholds are checked from the top down, so 91 gives "A-" and 59 gives "F".
        if (score >= 100) {
            return "A+";
        } else if (score >= 92) {
            return "A";
        } else if (score >= 90) {
            return "A-";
        } else if (score >= 88) {
            return "B+";
        } else if (score >= 82) {
            return "B";
        } else if (score >= 80) {
            return "B-";
        } else if (score >= 78) {
            return "C+";
        } else if (score >= 72) {
            return "C";
        } else if (score >= 70) {
            return "C-";
        } else if (score >= 68) {
            return "D+";
        } else if (score >= 62) {
            return "D";
        } else if (score >= 60) {
            return "D-";
        } else {
            return "F";
        }
    }
}
