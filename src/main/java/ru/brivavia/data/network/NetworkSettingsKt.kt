package ru.brivavia.data.network
