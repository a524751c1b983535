package com.belnonex.ru.gdc.notaryact.model;

import com.belnonex.ru.gdc.notaryact.exception.ValidateException;

/***
 * Интерфейс для взаимодействия со сложными UI структурами.
 */
public interface UIElements {

    /***
     * Обновить связанные элементы интерфейса.
     */
    void updateUI();

    /***
     * Применить связанные элементы интерфейса для формирования структуры актов.
     *
     * @return Успешность применения данных формы.
     */
    boolean isValid() throws ValidateException;

}
