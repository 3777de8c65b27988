package ru.brivavia.about
