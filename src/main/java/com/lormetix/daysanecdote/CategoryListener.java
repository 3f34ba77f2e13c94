package com.lormetix.daysanecdote;

// Интерфейс обработки выбранной категории
public interface CategoryListener {
    /**
     * Implementers receive the CategoryItem that was chosen.
     */
    void onCategorySelected(CategoryItem categoryItem);
}
