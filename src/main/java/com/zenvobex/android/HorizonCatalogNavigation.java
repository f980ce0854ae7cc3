package com.zenvobex.android;

/** Movimento puro da malha, sem depender do Android. */
public final class HorizonCatalogNavigation {
    private HorizonCatalogNavigation() {}

    /** Calcula o índice de destino; -1 ao sair pela esquerda da primeira coluna e -2 quando não há itens. */
    public static int target(int total, int columns, int selected, int keyCode) {
        if (total <= 0) return -2;
        int cols = Math.max(1, columns);
        int index = Math.max(0, Math.min(total - 1, selected));
        int column = index % cols;
        if (keyCode == 19) return index >= cols ? index - cols : index;
        if (keyCode == 20) return (index / cols + 1) * cols < total ? Math.min(total - 1, index + cols) : index;
        if (keyCode == 21) return column == 0 ? -1 : index - 1;
        if (keyCode == 22) return column == cols - 1 || index + 1 >= total ? index : index + 1;
        return index;
    }
}
