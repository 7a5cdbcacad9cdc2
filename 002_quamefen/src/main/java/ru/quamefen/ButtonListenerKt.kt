package ru.quamefen
